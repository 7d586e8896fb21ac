package de.dorrevia.mtext.workbench.afpviewer.afp.search;

import java.util.Objects;

/**
 * A circular buffer with rolling hash values. Each call of {@link #roll(char)} updates internal hash value by
 * subtracting the part of the character that drops out of the window and adding the new character. The hash value is
 * compared first in {@link #equals(Object)} before the characters are compared.
 */
final class RollingWindow {

	private static final int PRIME = 1303;

	private final char[] mChars; // window content
	/**
	 * PRIME to the power length-1, with int overflow; the hash uses the same wrapping arithmetic,
	 * so equal contents always give equal hashes. For length 3 it is 1303^2 = 1697809.
	 */
	private final int mPrimePowered;

	private int mOffset;
	private int mRollingHash;

	/**
	 * Rolling the pattern in computes its hash exactly as for text, so both windows are
	 * comparable.
	 */
	public RollingWindow(char[] chars) {
		this(chars.length);

		for (char c : chars)
			roll(c);
	}

	/**
	 * Length must be at least 1, otherwise roll() divides by zero.
	 */
	public RollingWindow(int length) {
		mChars = new char[length];

		int primePowered = 1;
		for (int i = 1; i < length; ++i)
			primePowered *= PRIME;
		mPrimePowered = primePowered;

		mOffset = 0;
		mRollingHash = 0;
	}

	public void roll(char c) {
		// Calulate rolling hash by subtracting the part of oldest character.
		mRollingHash -= mChars[mOffset] * mPrimePowered;
		mChars[mOffset] = c;

		// Now multiply with prime and add new character.
		mRollingHash = mRollingHash * PRIME + c;

		// Finally the offset index is moved (with wrap around).
		mOffset = (mOffset + 1) % mChars.length;
	}

	@Override
	public int hashCode() {
		// The hash code is not re-calculated here but updated during each roll call.
		return mRollingHash;
	}

	@Override
	public boolean equals(Object obj) {
		// Objects.hashCode(null) is 0, so null only passes this check when the hash is 0 and is
		// caught below.
		if (Objects.hashCode(this) != Objects.hashCode(obj))
			return false;

		if (this == obj)
			return true;

		if (obj == null || getClass() != obj.getClass())
			return false;

		RollingWindow other = (RollingWindow) obj;
		for (int i = 0; i < mChars.length; i++) {
			if (charAt(i) != other.charAt(i))
				return false;
		}

		return true;
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("RollingWindow ['");
		for (int i = 0; i < mChars.length; i++) {
			stringBuilder.append(charAt(i));
		}
		stringBuilder.append("', offset=");
		stringBuilder.append(Integer.toString(mOffset));
		stringBuilder.append(']');
		return stringBuilder.toString();
	}

	private char charAt(int i) {
		// Reads in logical order from oldest to newest, so windows with different offsets compare
		// by content.
		return mChars[(i + mOffset) % mChars.length];
	}
}
