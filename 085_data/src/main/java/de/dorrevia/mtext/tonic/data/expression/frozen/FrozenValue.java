/*
 * One stored entry: hash key, value, and a flag marking the key as a fast-hash collision; a null
 * flag means false.
 */
package de.dorrevia.mtext.tonic.data.expression.frozen;

public class FrozenValue {
	private final String mKey;
	private final Object mValue;
	private final boolean mCollision;

	public FrozenValue(String key, Object value, Boolean collision) {
		mKey = key;
		mValue = value;
		mCollision = collision != null ? collision : false;
	}

	public boolean isCollision() {
		return mCollision;
	}
	
	public String getKey() {
		return mKey;
	}

	public Object getValue() {
		return mValue;
	}
}
