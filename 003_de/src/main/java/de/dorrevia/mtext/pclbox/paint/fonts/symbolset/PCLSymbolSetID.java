package de.dorrevia.mtext.pclbox.paint.fonts.symbolset;

import java.util.regex.Pattern;

/**
 * Represents a symbol set ID, either derived from the descriptor's
 * symbolSetID field, or from the value field and termination character
 * of an escape sequence. The descriptor value is composed as
 * <code>(valueField &lt;&lt; 5) | (terminationCharacter - 0x40)</code>,
 * e.g. "10J" corresponds to the descriptor value 330.
 */
public final class PCLSymbolSetID {

    /**
     * One or more decimal digits followed by exactly one character from '@' to 'Z'. No sign or
     * whitespace is allowed.
     */
    private static final Pattern PATTERN_SYMBOL_SET_ID = Pattern.compile("[0-9]++[@-Z]");

    /**
     * Bits 5 and up hold the value field, and bits 0-4 hold the terminator minus 0x40. For example
     * "21U" is (21 << 5) | ('U' - 0x40) = 672 | 21 = 693.
     */
    private final int mDescriptorSymbolSetID;

    /**
     * Creates a new symbol set ID by a given descriptor symbol set ID.
     */
    private PCLSymbolSetID(int descriptorSymbolSetID) {
        mDescriptorSymbolSetID = descriptorSymbolSetID;
    }

    /**
     * Returns the descriptor's symbol set ID, also known as font
     * descriptor's symbolSetID field value. This integer holds both
     * the numerical value field as well as a termination character
     * (like <code>'J'</code>).
     */
    public int getDescriptorSymbolSetID() {
        return mDescriptorSymbolSetID;
    }

    /**
     * Returns the numeric value field as found in an escape sequence,
     * i.e. the upper bits of the descriptor symbol set ID. For the
     * symbol set "10J" the value field is <code>10</code>.
     */
    public int getEscValueField() {
        // The unsigned shift keeps the result non-negative. The factories limit it to 0..0x7ff.
        return (mDescriptorSymbolSetID >>> 5);
    }

    /**
     * Returns the termination character, computed from the lower 5 bits
     * of the descriptor symbol set ID plus 0x40, which yields a character
     * in the range of '@' (0x40) ... '_' (0x5f).
     */
    public char getEscTerminationCharacter() {
        return (char)((mDescriptorSymbolSetID & 31) + 0x40);
    }

    /**
     * Returns the symbol set ID as string like "10J" or "21U".
     */
    public String getStringID() {
        return Integer.toString(getEscValueField()) + getEscTerminationCharacter();
    }

    /**
     * Identity is the descriptor value alone. IDs built from a string, an escape sequence or a
     * descriptor value are therefore equal when they pack the same way.
     */
    @Override
    public int hashCode() {
        return mDescriptorSymbolSetID;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        PCLSymbolSetID other = (PCLSymbolSetID) obj;
        return mDescriptorSymbolSetID == other.mDescriptorSymbolSetID;
    }

    @Override
    public String toString() {
        return getStringID();
    }

    /**
     * Creates a symbol set ID from a given descriptor symbol set ID.
     */
    public static PCLSymbolSetID fromDescriptorSymbolSetID(int descriptorSymbolSetID) {
        // Negative inputs become huge value fields and are rejected, as are inputs above 0xffff.
        // Low five bits of 27-31 give '[' .. '_' and are rejected too.
        checkArguments(descriptorSymbolSetID >>> 5, (char)((descriptorSymbolSetID & 0x1f) + 0x40));
        return new PCLSymbolSetID(descriptorSymbolSetID);
    }

    /**
     * Creates a symbol set ID by the value field and termination character
     * as found in an escape sequence.
     */
    public static PCLSymbolSetID fromEscapeSequence(int valueField, char terminationCharacter) {
        checkArguments(valueField, terminationCharacter);
        return new PCLSymbolSetID((valueField << 5) | (terminationCharacter - 0x40));
    }

    private static void checkArguments(int valueField, char terminationCharacter) {
        // An 11-bit value field keeps the packed ID within 16 bits: (0x7ff << 5) | 26 = 0xfffa.
        if ((valueField < 0) || (valueField >= 0x0800)) {
            throw new IllegalArgumentException(String.format("Invalid symbol set value field: %s", valueField));
        }
        if ((terminationCharacter < '@') || (terminationCharacter > 'Z')) {
            throw new IllegalArgumentException(String.format("Invalid symbol set termination character: %s", terminationCharacter));
        }
    }

    /**
     * Creates a symbol ID by a given string representation as used in
     * file and resource names ("10J" etc.).
     */
    public static PCLSymbolSetID fromStringID(String id) {
        if (!PATTERN_SYMBOL_SET_ID.matcher(id).matches()) {
            throw new IllegalArgumentException(String.format("Invalid symbol set ID: %s", id));
        }

        // Leading zeros are accepted, so "010J" equals "10J", and getStringID then returns "10J".
        // A digit string beyond int range throws NumberFormatException, which is also an
        // IllegalArgumentException.
        int valueField =  Integer.parseUnsignedInt(id.substring(0, id.length() - 1), 10);
        char terminationCharacter = id.charAt(id.length() - 1);
        return fromEscapeSequence(valueField, terminationCharacter);
    }
}
