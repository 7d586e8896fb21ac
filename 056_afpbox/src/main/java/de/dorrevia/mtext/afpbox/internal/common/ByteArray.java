package de.dorrevia.mtext.afpbox.internal.common;

import java.util.Arrays;

/**
 * Wraps a byte array so that it can serve as a key in maps and sets: equal contents give equal
 * keys. The array is held as passed, not copied.
 */
public final class ByteArray {
	private final byte[] mBytes;

	public ByteArray(byte[] bytes) {
		mBytes = bytes;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ByteArray)) {
			return false;
		}
		return Arrays.equals(mBytes, ((ByteArray) obj).mBytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(mBytes);
	}
}
