/*
 * Checks that an ObjectList created with capacity 1 and a 50 percent growth step keeps growing on
 * every add and keeps the order of insertion.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ObjectListTest {

	@Test
	public void growsPastItsCapacityKeepingOrder() {
		// Capacity 1 at 50% rounds to no growth, so it must still grow by one.
		ObjectList list = new ObjectList(1, 50);
		list.add("a");
		list.add("b");
		list.add("c");
		assertEquals(3, list.size());
		assertArrayEquals(new Object[] { "a", "b", "c" }, list.toArray(new Object[3]));
	}
}
