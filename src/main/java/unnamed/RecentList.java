/*
 * Keeps up to five chat rooms in a Vector, newest first. push moves or inserts a room at the
 * front, setAll reloads the list from an array, and toArray or getItems read it back.
 */
package unnamed;

import java.util.Vector;

/**
 * Most-recent-first list of the visited chat rooms, capped at five entries.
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
	 * An entry that isSameAs the room is removed first, so a revisited room moves to the front
	 * instead of appearing twice. Only then, if five remain, is the oldest (index 4) dropped.
	 */
	public void push(Object item) {
		Contact room = (Contact) item;
		int count = items.size();
		if (count > 0) {
			for(int j = 0; j < count; j++) {
				Contact entry = (Contact) items.elementAt(j);
				if (entry.isSameAs(room)){
					items.removeElement(entry);
					count--;
					break;
				}
			}
		}
		if (count == 5) {
			items.removeElementAt(4);
		}		
		items.insertElementAt(room, 0);
	}

	public Contact findByName(String name) {
		if (items != null){
			int count = size();
			for (int j = 0; j < count; j++){
				Contact room = (Contact) items.elementAt(j);
				// Case-insensitive match on id; name must be non-null.
				if (room.id.toLowerCase().equals(name.toLowerCase()))
					return room;
			}
		}
		return null;
	}
	

	/**
	 * Each room is inserted at index 0, so the order reverses: {a, b, c} is stored as c, b, a.
	 * Only the first five of the array are taken.
	 */
	public void setAll(Object [] rooms) {
		items.removeAllElements();
		int count = rooms.length;
		if (count > 5) count = 5;
		for(int i = 0; i < count; i++) {
			items.insertElementAt(rooms[i], 0);
		}
	}
	
	/**
	 * Returns null rather than an empty array when there are no rooms.
	 */
	public Contact[] toArray(){
		int count = size();
		if (count > 0){
			Contact rooms[] = new Contact[count];
			items.copyInto(rooms);
			return rooms;
		}
		return null;
	}
	
	public Vector getItems() {
		return items;
	}

	public int getEntryCount() {
		return items.size();
	}

	public RecentList(String title) {
		super(title);
		items = new Vector(5);
	}
}
