package unnamed;

import java.util.Vector;

public class ContactGroup extends BaseList {
	public String name;
	public String alias;
	private static byte idCounter = 1;
	private Vector allEntries;
	private Vector visibleEntries;
	private boolean hideOffline;
	private boolean hideEmptyGroups;
	public int index;

	public void setName(String name)
    {
        this.name = name;
    }
	
	private String sortKey(RosterContact contact){
		String result = "";
		if(contact.presenceType==2) result += "1";
		else result += "2";
		
		if(hideEmptyGroups){
			final String transport = contact.transport.equals("quabedor") ? "\u0000" : contact.transport;
			result += transport;
		}
		
		result += contact.getDisplayName();
		return result;
	}

	public ContactGroup(String title) {
		super(title);
		name = MainController.getInstance().getAccount().userName.toLowerCase() + idCounter++;
		// A group chat is known to the server by name, and the session's room calls pass id.
		this.id = name;
		this.allEntries = new Vector();
		this.visibleEntries =  new Vector();
	}

	public Vector getVisibleEntries() {
		return visibleEntries;	
	}
	
	public Vector getAllEntries() {
		return allEntries;
	}
	
	public int getEntryCount() {
		if(allEntries!=null) return allEntries.size();
		else return 0;
	}
	
	public boolean hasOnlineEntry() {
		int size = visibleEntries.size();
		for(int i=0; i<size; i++) {
			RosterContact entry = (RosterContact)visibleEntries.elementAt(i);
			if(entry.needsAttention()) return true; 
		}
		return false;
	}
	
	public RosterContact[] getOnlineEntries() {
		int size = visibleEntries.size();
		RosterContact entry;
		Vector online = new Vector();
		for(int i=0; i<size; i++) {
			entry = (RosterContact)visibleEntries.elementAt(i);
			if(entry.needsAttention()) online.addElement(entry);
		}
		RosterContact[] onlineContacts = new RosterContact[online.size()];
		online.copyInto(onlineContacts);
		return onlineContacts;
	}
	
	public void refresh(boolean hideOffline, boolean hideEmptyGroups) {
		this.hideOffline = hideOffline;
		this.hideEmptyGroups = hideEmptyGroups;

		synchronized(allEntries) {
			if(allEntries.size() > 0){
			visibleEntries.removeAllElements();
				for(int i=0,size = allEntries.size(); i<size; i++) {
					insertSorted((RosterContact)allEntries.elementAt(i));
				}
			}
		}
	}
	
	private void insertSorted(RosterContact newContact) {
		synchronized(allEntries) {
			if(hideOffline) {
				if(newContact.presenceType != 2) return;
			}
			
			if(visibleEntries.size() == 0) {
				visibleEntries.addElement(newContact);
				return;
			}
			
			RosterContact oldContact = null;
			boolean inserted = false;
			int size = visibleEntries.size();
			for(int i=0; i<size; i++){
				oldContact = (RosterContact)visibleEntries.elementAt(i);
				
				String key1 = sortKey(newContact);
				String key2 = sortKey(oldContact);
				if(key1.toLowerCase().compareTo(key2.toLowerCase()) <= 0) {
					inserted = true;
					visibleEntries.insertElementAt(newContact, i);
					break;
				}
			}
			if(!inserted) visibleEntries.addElement(newContact);
		}
	}
	
	public boolean hasCallableEntries() {
		return 
			getEntryCount()>0 
			&& ChatView.filterContacts(allEntries, true, new String[]{Account.callCapability, Account.voiceCapability}, true).size()>0;
	}
	
	public boolean hasGroupChatEntries() {
		return 
			getEntryCount()>0 
			&& ChatView.filterContacts(allEntries, true, new String[]{Account.FEATURE_GROUP_CHAT}, true).size()>0;
	}
	
	public boolean isDefaultGroup(){
		if(title!=null && title.equals(MainController.getText(Strings.DEFAULT_GROUP))) return true;
		else return false;
	}
	
	public int getAvailableCount(){
		int count = 0;
		if(allEntries!=null){
			for(int i=0,size=allEntries.size(); i<size; i++){
				if(((RosterContact)allEntries.elementAt(i)).presenceType==2) count++;
			}
		}else return 0;
		return count;
	}
	
	public boolean hasActiveEntry(){
		if(getEntryCount()>0){
			for(int i = 0; i<getEntryCount(); i++){
				if(((RosterContact)allEntries.elementAt(i)).isQuabedorActive()) return true;
			}
		}
		return false;
	}

	public void removeEntry(Object entry) {
		allEntries.removeElement(entry);
		visibleEntries.removeElement(entry);
	}
	
	public void addEntry(Object entry) {
		allEntries.addElement(entry);
		insertSorted((RosterContact)entry);
	}
	
	public void updateEntry(RosterContact entry) {
		int pos = allEntries.indexOf(entry);
		if(pos!=-1){
			visibleEntries.removeElement(entry);
			insertSorted(entry);
		}
	}

	/**
	 * id and name stay equal: the conference calls pass id, while room presence and messages are
	 * matched by name.
	 */
	public void setId(String id) {
		super.setId(id);
		this.name = id;
	}

	/**
	 * Set by MainController.buildRoster on the default group, the one every contact is added to.
	 */
	public boolean isDefault;

	/**
	 * The rows RosterList shows under the group: the visible entries.
	 */
	public Vector getItems() {
		return visibleEntries;
	}

	/**
	 * True for the default group, which holds every contact. Messages, files and voice messages
	 * for it go through the contact picker instead of to all of its entries (ChatScreen
	 * hasSelectedGroupEntries).
	 */
	public boolean hasSelectedEntries() {
		return isDefault || isDefaultGroup();
	}

	/**
	 * All entries, shown or not, as an array in the order they were added.
	 */
	public RosterContact[] toContactArray() {
		synchronized(allEntries) {
			RosterContact[] contacts = new RosterContact[allEntries.size()];
			allEntries.copyInto(contacts);
			return contacts;
		}
	}
}
