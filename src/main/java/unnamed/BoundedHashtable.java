package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Extension of Hashtable which accepts a limit for the number of element. When the limit is reached, the earliest element is deleted.
 */
public class BoundedHashtable extends Hashtable {

	/**
	 * Defaults to 25 in both constructors.
	 */
	public int maxSize;
	/**
	 * Insertion order of keys added through putBounded; keys() returns this order, and remove
	 * keeps it in step.
	 */
	public Vector keyOrder = new Vector();
	
	public Enumeration keys() {
		return this.keyOrder.elements();
	}
	
	public Object remove(Object key) {
		Object val = super.remove(key);

		this.keyOrder.removeElement(key);
		
		return val;
	}

	public void putBounded(Object key, Object value) {		
		//Add and remove elements
		if(!this.containsKey(key)) {
			// When full, the oldest key is evicted before the new entry is added, so the size
			// stays at maxSize.
			if(this.size() >= this.maxSize) {
				try {
					Object keyToRemove = this.keyOrder.elementAt(0);
					if(keyToRemove != null) {
						this.remove(keyToRemove);
					}
				} catch(Exception e) {
				}
			}
			this.keyOrder.addElement(key);
		}
		// A stored key keeps its place in the order and takes the new value.
		this.put(key, value);
	}
	
	public BoundedHashtable() {
		this.maxSize = 25;
	}
	
	public BoundedHashtable(int capacity) {
		super(capacity);
		this.maxSize = 25;
	}
}
