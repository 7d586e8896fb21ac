package de.dorrevia.mtext.format.intermediate;

import java.util.HashMap;

/**
 * Class maps objects to ptr strings.
 * */
public class PtrRegistry {

	/** Mapping from object -> ptr string. */
	private HashMap<Object, String> mPtrs;

	/** Simple counter to generate a new ID per object. */
	private long mLastID;

	/**
	 * Constructor.
	 * */
	public PtrRegistry() {
		mPtrs = new HashMap<Object, String>();
		mLastID = 0;
	}

	/**
	 * Put given object to registry.
	 *
	 * @param item
	 * 		Object to register.
	 * @return
	 * 			If object was already registered, then old ptr string else new ptr string.
	 */
	public String putObject(Object item) {
		// The lookup uses the item's equals and hashCode, so equal objects share one ptr string. A
		// null item is also accepted as a key.
		String ptr = mPtrs.get(item);
		if (ptr == null) {
			// Generated strings are "1", "2" and so on, counting up per new object.
			mLastID++;
			ptr = String.valueOf(mLastID);
			mPtrs.put(item, ptr);
		}
		return ptr;
	}

	/**
	 * Look up ptr string by object.
	 *
	 * @param item
	 * 			Object to look up.
	 * @return
	 * 			Ptr string or null, if object was not registered, yet.
	 */
	public String getPtr(Object item) {
		return mPtrs.get(item);
	}

	/**
	 * Put given object to registry.
	 *
	 * @param item
	 * 		Object to register.
	 * @param ptrStr
	 * 			Ptr string to register.
	 */
	public void putObject(Object item, String ptrStr) {
		// Overwrites any existing ptr for the item and leaves mLastID unchanged, so generated
		// numbers are not checked against strings given here.
		mPtrs.put(item, ptrStr);
	}
}
