/*
 * Packs a symbol set ID into one int: the value field sits in bits 5 and up, and the termination
 * character minus 64 sits in the low five bits. Instances come only from the three factories,
 * which all validate through checkArguments. For "8U": 'U' is 85, 85 - 64 = 21, and (8 << 5) | 21
 * = 277. Decoding reverses this: 277 >>> 5 = 8, and 64 + (277 & 0x1f) = 85 = 'U'.
 */
package de.dorrevia.mtext.pclbox.paint.fonts.symbolset;

import java.util.regex.Pattern;

public final class PCLSymbolSetID {
	private final int mDescriptorSymbolSetID;
	/**
	 * Decimal digits followed by one character from '@' to 'Z', which is the same 64..90 range
	 * that checkArguments enforces.
	 */
	private static final Pattern PATTERN_SYMBOL_SET_ID = Pattern.compile("[0-9]++[@-Z]");

	private PCLSymbolSetID(final int descriptorSymbolSetID) {
		mDescriptorSymbolSetID = descriptorSymbolSetID;
	}

	public int getDescriptorSymbolSetID() {
		return mDescriptorSymbolSetID;
	}

	public int getEscValueField() {
		return mDescriptorSymbolSetID >>> 5;
	}

	public char getEscTerminationCharacter() {
		return (char) (64 + (mDescriptorSymbolSetID & 0x1f));
	}

	public String getStringID() {
		return Integer.toString(getEscValueField()) + getEscTerminationCharacter();
	}

	@Override
	public int hashCode() {
		return mDescriptorSymbolSetID;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		} else if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}
		final PCLSymbolSetID other = (PCLSymbolSetID) obj;
		return mDescriptorSymbolSetID == other.mDescriptorSymbolSetID;
	}

	@Override
	public String toString() {
		return getStringID();
	}

	public static PCLSymbolSetID fromDescriptorSymbolSetID(final int descriptorSymbolSetID) {
		// Validation works by decoding first: low bits above 26 give a character past 'Z', and a
		// value field of 2048 or more means any descriptor of 65536 or above, including negatives
		// through >>>, is rejected.
		checkArguments(descriptorSymbolSetID >>> 5, (char) (64 + (descriptorSymbolSetID & 0x1f)));
		return new PCLSymbolSetID(descriptorSymbolSetID);
	}

	public static PCLSymbolSetID fromEscapeSequence(final int valueField, final char terminationCharacter) {
		checkArguments(valueField, terminationCharacter);
		// terminationCharacter - 64 lies in 0..26, so it fits the five low bits and never overlaps
		// the shifted value field.
		return new PCLSymbolSetID((valueField << 5) | (terminationCharacter - 64));
	}

	private static void checkArguments(final int valueField, final char terminationCharacter) {
		if ((valueField < 0) || (valueField >= 2048)) {
			throw new IllegalArgumentException(String.format("Invalid symbol set value field: %s", valueField));
		}

		if ((terminationCharacter < 64) || (terminationCharacter > 90)) {
			throw new IllegalArgumentException(String.format("Invalid symbol set termination character: %s", terminationCharacter));
		}
	}

	public static PCLSymbolSetID fromStringID(final String id) {
		if (!PATTERN_SYMBOL_SET_ID.matcher(id).matches()) {
			throw new IllegalArgumentException(String.format("Invalid symbol set ID: %s", id));
		}

		// The pattern guarantees digits only; leading zeros vanish, so "008U" becomes the same ID
		// as "8U".
		final int valueField = Integer.parseUnsignedInt(id.substring(0, id.length() - 1), 10);
		final char terminationCharacter = id.charAt(id.length() - 1);

		return fromEscapeSequence(valueField, terminationCharacter);
	}
}
