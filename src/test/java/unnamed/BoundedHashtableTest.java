/*
 * Checks BoundedHashtable's insertion-ordered eviction. When putBounded goes past maxSize, the
 * earliest stored key is dropped. remove takes a key out of the order that keys() lists. Putting a
 * key that is already stored replaces its value without adding a second entry or making it the
 * newest. maxSize is set either on the field directly or through the constructor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.Test;

public class BoundedHashtableTest {

	@Test
	public void evictsTheOldestKeyWhenFull() {
		BoundedHashtable table = new BoundedHashtable();
		table.maxSize = 3;
		table.putBounded("a", "1");
		table.putBounded("b", "2");
		table.putBounded("c", "3");
		table.putBounded("d", "4");
		assertEquals(3, table.size());
		assertFalse(table.containsKey("a"));
		assertTrue(table.containsKey("d"));
	}

	@Test
	public void removeKeepsTheInsertionOrder() {
		BoundedHashtable table = new BoundedHashtable(4);
		table.putBounded("a", "1");
		table.putBounded("b", "2");
		table.putBounded("c", "3");
		table.remove("b");
		Enumeration keys = table.keys();
		assertEquals("a", keys.nextElement());
		assertEquals("c", keys.nextElement());
		assertFalse(keys.hasMoreElements());
	}

	@Test
	public void aStoredKeyTakesTheNewValueAndIsListedOnce() {
		BoundedHashtable table = new BoundedHashtable();
		table.maxSize = 2;
		table.putBounded("a", "1");
		// After this put, a is still the oldest key, so c later evicts a and not b.
		table.putBounded("a", "2");
		table.putBounded("b", "3");
		assertEquals("2", table.get("a"));
		table.putBounded("c", "4"); // full: the oldest, a, goes
		Enumeration keys = table.keys();
		assertEquals("b", keys.nextElement());
		assertEquals("c", keys.nextElement());
		assertFalse(keys.hasMoreElements());
	}
}
