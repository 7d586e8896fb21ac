/*
 * Wraps the keys used by Dependencies, so two distinct objects that are equal still count as
 * different keys. hashCode and equals both use only element references, so two separately created
 * equal strings give unequal keys.
 */
package de.dorrevia.mtext.tonic.data.script.dependencies;

import java.util.Arrays;
import java.util.Objects;

/**
 * Key over one or more objects that compares them by identity instead of by equals.
 */

public class ObjectIdentity {

	private final Object[] mObj;

	private ObjectIdentity(Object... obj) {
		mObj = obj;
	}

	public static ObjectIdentity of(Object... obj) {
		Objects.requireNonNull(obj);
		// A single ObjectIdentity argument is returned as it is, so re-wrapping a key does not
		// nest it and still equals the original.
		if (obj.length == 1 && obj[0] instanceof ObjectIdentity) {
			return (ObjectIdentity) obj[0];
		} else {
			return new ObjectIdentity(obj);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		for (Object o : mObj) {
			result = prime * result + System.identityHashCode(o);
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ObjectIdentity)) {
			return false;
		}
		ObjectIdentity other = (ObjectIdentity) obj;
		if (mObj.length != other.mObj.length) {
			return false;
		}
		for (int i = 0; i < mObj.length; ++i) {
			if (mObj[i] != other.mObj[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return Arrays.toString(mObj);
	}

}
