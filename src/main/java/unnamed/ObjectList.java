/*
 * Growable array list of objects. add appends an object and enlarges the backing array by a
 * percentage when it is full, size reports how many are stored, and toArray copies the filled
 * slots into a caller's array.
 */
package unnamed;

public class ObjectList {
	private Object[] items;
	private int growthFactor;
	private int count;

	public void add(Object object) {
		if (count >= items.length) {
			int capacity = items.length;
			// Grows by growthFactor percent, rounded down: 10 slots at 75% become 10 + 750/100 =
			// 17. When that adds nothing, as for 1 slot (1 + 0), one slot is added so the store
			// below still fits.
			int newCapacity = capacity + capacity * growthFactor / 100;
			if (newCapacity == capacity) {
				++newCapacity;
			}
			Object[] grown = new Object[newCapacity];
			System.arraycopy(items, 0, grown, 0, count);
			items = grown;
		}
		items[count] = object;
		++count;
	}

	/**
	 * The caller supplies an array at least size() long, or arraycopy throws; slots beyond the
	 * count keep whatever they held.
	 */
	public Object[] toArray(Object[] array) {
		System.arraycopy(items, 0, array, 0, count);
		return array;
	}

	public ObjectList(int initialCapacity, int growthFactorPercent) {
		items = new Object[initialCapacity];
		growthFactor = growthFactorPercent;
	}

	public ObjectList() {
		this(10, 75);
	}

	public int size() {
		return count;
	}

	public String toString() {
		StringBuffer stringBuffer = new StringBuffer(23 * count);
		stringBuffer.append(super.toString()).append("{\n");
		for (int i = 0; i < count; ++i) {
			stringBuffer.append(items[i]);
			stringBuffer.append('\n');
		}
		stringBuffer.append('}');
		return stringBuffer.toString();
	}
}
