package de.dorrevia.mtext.tonic.intobjmap;

/**
 * Extends {@link AbstractIntObjMap} by using arrays as store implementation.
 */
public class IntObjMapArray extends AbstractIntObjMap {

	/** Use arrays as store implementation */
	private static class ArrayStore implements Store {
		/**
		 * Parallel arrays; Java fills them with 0 and null, so every slot starts as an empty slot.
		 */
		private final int[] mKeys;

		private final Object[] mValues;

		public ArrayStore(int capacity) {
			mKeys = new int[capacity];
			mValues = new Object[capacity];
		}

		@Override
		public int getKey(int index) {
			return mKeys[index];
		}

		@Override
		public void putKey(int index, int key) {
			mKeys[index] = key;
		}

		@Override
		public Object getValue(int index) {
			return mValues[index];
		}

		@Override
		public void putValue(int index, Object value) {
			mValues[index] = value;
		}

		@Override
		public int length() {
			return mKeys.length;
		}
	}

	/**
	 * Constructs an empty {@link IntObjMap} map with the
	 * specified initial size and load factor.
	 *
	 * @param size the initial size for arrays to be allocated inside this map
	 * @param fillFactor the load factor, must be between (0 and 1)
	 *
	 * @throws IllegalArgumentException
	 *             if the specified size is not positive or the fill factor is not in (0, 1)
	 */
	public IntObjMapArray(int size, float fillFactor) {
		super(size, fillFactor);
	}

	/**
	 * Called at construction and on every rehash with the new capacity; each call must return a
	 * fresh, empty store.
	 */
	@Override
	protected Store newStore(int capacity) {
		return new ArrayStore(capacity);
	}

}
