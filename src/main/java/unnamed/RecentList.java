package unnamed;

import java.util.Vector;

/**
 * Most-recent-first list of contacts, capped at five entries.
 */
public class RecentList extends BaseList {
	private Vector items;
	
	public int size(){
		return items.size();
	}
	
	public void clear() {
		items.removeAllElements();
	}
	
	/**
	 * An entry with the same JID is removed first, so re-pushing moves it to the front. A full
	 * list drops its oldest entry.
	 */
	public void push(Object item) {
		ChatRoom iLBean = (ChatRoom) item;
		int i = items.size();
		if (i > 0) {
			for(int j = 0; j < i; j++) {
				ChatRoom bLBean = (ChatRoom) items.elementAt(j);
				if (bLBean.isSameAs(iLBean)){
					items.removeElement(bLBean);
					i--;
					break;
				}
			}
		}
		if (i == 5) {
			items.removeElementAt(4);
		}		
		items.insertElementAt(iLBean, 0);
	}

	public ChatRoom findByName(String username) {
		if (items != null){
			int i = size();
			for (int j = 0; j < i; j++){
				ChatRoom cl = (ChatRoom) items.elementAt(j);
				// Case-insensitive match on id; username must be non-null.
				if (cl.id.toLowerCase().equals(username.toLowerCase()))
					return cl;
			}
		}
		return null;
	}
	

	/**
	 * Takes at most the first five inputs and inserts each at the front, so [a,b,c] becomes
	 * [c,b,a]. No duplicate check.
	 */
	public void setAll(Object [] arrays) {
		items.removeAllElements();
		int s = arrays.length;
		if (s > 5) s = 5;
		for(int i = 0; i < s; i++) {
			items.insertElementAt(arrays[i], 0);
		}
	}
	
	/**
	 * Returns null, not an empty array, when the list is empty.
	 */
	public ChatRoom[] toArray(){
		int i = size();
		if (i > 0){
			ChatRoom bLBeans[] = new ChatRoom[i];
			items.copyInto(bLBeans);
			return bLBeans;
		}
		return null;
	}
	
	public Vector getItems() {
		return items;
	}

	public int getEntryCount() {
		return items.size();
	}

	public RecentList(String id) {
		super(id);
		items = new Vector(5);
	}
}
