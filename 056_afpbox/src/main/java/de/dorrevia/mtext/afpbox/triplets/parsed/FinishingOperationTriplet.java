/*
 * Reads and writes the content of a finishing operation triplet in a fixed layout: byte 0 is the
 * operation type, byte 1 the option, byte 2 a reserved zero, byte 3 the reference corner or edge,
 * byte 4 the count, the word at 5 the axis offset, and from byte 7 one two-byte word per position.
 * Both constructors end in validate(), and makeRawTripletContent runs it again before writing,
 * because the fields are public and can change after construction. The nested enums map the codes
 * in the type, option and corner bytes to constants through the shared EnumCodes registry.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.AFPSpecialValues;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Arrays;
import java.util.Objects;

/**
 * Implementation of a &apos;Finishing Operation&apos; triplet.
 */
public final class FinishingOperationTriplet extends AbstractFinishingOperationTriplet {
    //==[ Instance fields ]============================================================================================

    /** Operation type */
    public FinishingOperationType mOperationType;
    /** Operation option */
    public FinishingOperationOption mOperationOption;
    /** Reference corner or edge */
    public FinishingOperationReferenceCornerOrEdge mOperationReferenceCornerOrEdge;
    /** Operation count, in the range 1 to 122, or NULL to indicate a &apos;don&apos;t care&apos; value */
    public Integer mOperationCount;
    /** Operation axis offset, in the range 0 to 32767, or NULL for a &apos;don&apos;t care&apos; value */
    public Integer mOperationAxisOffset;
    /** Operation reference positions, either a NULL value if no position should be specified, otherwise exactly &apos;mOperationCount&apos; positions, in the range 0 to 32767 */
    public int[] mOperationPositions;

    //==[ Constructors ]===============================================================================================

    /**
     * Creates a new &apos;Finishing Operation&apos; triplet.
     * 
     * @param operationType
     *            Operation type, must not be {@code null}
     * @param operationOption
     *            Operation option, must not be {@code null}
     * @param operationReferenceCornerOrEdge
     *            Reference corner or edge, must not be {@code null}
     * @param operationCount
     *            Operation count, in the range {@code 1}…{@code 122}, or a &apos;don&apos;t care&apos; value ({@code null})
     * @param operationAxisOffset
     *            Operation axis offset, in the range {@code 0}…{@code 32767}, or a &apos;don&apos;t care&apos; value ({@code null})
     * @param operationPositions
     *            Operation positions, either a {@code null} value if no position should be specified, otherwise exactly &apos;operationCount&apos; positions, in the range {@code 0}…{@code 32767}
     */
    public FinishingOperationTriplet(final FinishingOperationType operationType, final FinishingOperationOption operationOption, final FinishingOperationReferenceCornerOrEdge operationReferenceCornerOrEdge, final Integer operationCount, final Integer operationAxisOffset,
            final int[] operationPositions) {
        // The value 133 is handed to the superclass here and in the parsing constructor, so both
        // ways of building the object report the same triplet code.
        super(133);
        this.mOperationType = operationType;
        this.mOperationOption = operationOption;
        this.mOperationReferenceCornerOrEdge = operationReferenceCornerOrEdge;
        this.mOperationCount = operationCount;
        this.mOperationAxisOffset = operationAxisOffset;
        // The caller's array is cloned, so changes the caller makes to it later do not change this
        // triplet.
        this.mOperationPositions = (operationPositions != null) ? operationPositions.clone() : null;
        try {
            // The validate() call needs every field set first, because it checks the fields
            // against each other, such as the count against the number of positions.
            validate();
        }
        catch (final AFPException e) {
            // A checked AFPException is wrapped in an unchecked exception because this constructor
            // declares no throws clause; callers passing bad values get an
            // IllegalArgumentException instead.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Creates a new &apos;Finishing Operation Triplet&apos; with data from a specific raw triplet.
     */
    public FinishingOperationTriplet(final RawTriplet rawTriplet) throws AFPException {
        super(133, rawTriplet);

        final byte[] content = rawTriplet.mContent;

        // Seven bytes is the fixed part (type, option, reserved, corner, count, two-byte offset)
        // with no positions after it.
        if (content.length < 7) {
            throw new AFPDataException("Illegal Finishing Operation Triplet: Too short.");
        }

        // After the seven fixed bytes only whole two-byte positions may follow, so a valid length
        // is always odd: 7, 9, 11 and so on. A length of 8 is rejected here.
        if ((content.length % 2) != 1) {
            throw new AFPDataException("Illegal Finishing Operation Triplet: Invalid length.");
        }

        // The lookup declares AFPEnumException, and this constructor passes it on to the caller.
        this.mOperationType = FinishingOperationType.fromCode(ByteArrayUtil.getByte(content, 0));
        this.mOperationOption = FinishingOperationOption.fromCode(ByteArrayUtil.getByte(content, 1));

        if (ByteArrayUtil.getByte(content, 2) != 0) {
            throw new AFPDataException("Illegal Finishing Operation Triplet: Reserved byte must be zero.");
        }

        this.mOperationReferenceCornerOrEdge = FinishingOperationReferenceCornerOrEdge.fromCode(ByteArrayUtil.getByte(content, 3));
        // The replace call turns a count byte of 0 into null, the "don't care" value, so a stored
        // count is never 0.
        this.mOperationCount = AFPSpecialValues.replace(ByteArrayUtil.getByte(content, 4), 0, null);
        // An axis offset word of 0xffff becomes null; any other word is kept and range-checked
        // later by validate().
        this.mOperationAxisOffset = AFPSpecialValues.replace(ByteArrayUtil.getWord(content, 5), 0xffff, null);

        // Example: 11 content bytes give (11 - 7) / 2 = 2 positions, read from offsets 7 and 9.
        final int operationPositionCount = (content.length - 7) / 2;

        if (operationPositionCount > 0) {
            this.mOperationPositions = new int[operationPositionCount];

            for (int i = 0; i < operationPositionCount; i++) {
                this.mOperationPositions[i] = ByteArrayUtil.getWord(content, 7 + 2 * i);
            }
        }
        else {
            // With no position bytes the array stays null rather than empty, matching the field's
            // rule that null means no positions.
            this.mOperationPositions = null;
        }

        // Validation runs only after all fields are parsed, so a count that does not match the
        // number of parsed positions is caught here.
        validate();
    }

    //==[ Methods ]====================================================================================================

    /**
     * Builds the contents of the this triplet to a raw triplet.
     */
    @Override
    protected byte[] makeRawTripletContent(final TripletContext context) throws AFPException {
        // Fields may have been changed directly since construction, so they are checked again
        // before any byte is written.
        validate();

        // Null positions write none, giving the 7-byte minimum. Three positions give 7 + 2 * 3 =
        // 13 bytes.
        final int numOperationPositions = (this.mOperationPositions != null) ? this.mOperationPositions.length : 0;
        final byte[] content = new byte[7 + 2 * numOperationPositions];

        ByteArrayUtil.setByte(content, 0, this.mOperationType.mCode);
        ByteArrayUtil.setByte(content, 1, this.mOperationOption.mCode);
        // The reserved byte is written as zero, the same value the parsing constructor requires.
        ByteArrayUtil.setByte(content, 2, 0);
        ByteArrayUtil.setByte(content, 3, this.mOperationReferenceCornerOrEdge.mCode);
        // A null count is written back as 0 and an offset of null as 0xffff. These are the reverse
        // of the replacements made while parsing, so a parsed triplet writes back the same values.
        ByteArrayUtil.setByte(content, 4, AFPSpecialValues.replace(this.mOperationCount, null, 0).intValue());
        ByteArrayUtil.setWord(content, 5, AFPSpecialValues.replace(this.mOperationAxisOffset, null, 0xffff).intValue());

        for (int i = 0; i < numOperationPositions; i++) {
            ByteArrayUtil.setWord(content, 7 + 2 * i, this.mOperationPositions[i]);
        }

        return content;
    }

    /**
     * Performs a validation of all property values and combinations.
     * 
     * @throws AFPException
     *             Throws an {@link AFPException} if at least one problem is found.
     */
    private void validate() throws AFPException {
        // The three enum fields are required because makeRawTripletContent reads their codes
        // without a null check.
        if (this.mOperationType == null) {
            throw new AFPDataException("Illegal Finishing Operation Triplet: Missing finishing operation type.");
        }

        if (this.mOperationOption == null) {
            throw new AFPDataException("Illegal Finishing Operation Triplet: Missing finishing operation option.");
        }

        if (this.mOperationReferenceCornerOrEdge == null) {
            throw new AFPDataException("Illegal Finishing Operation Triplet: Missing reference corner or edge.");
        }

        // A null count skips both the range check and the position-count check, so any number of
        // positions is accepted when the count is "don't care".
        if (this.mOperationCount != null) {
            if ((this.mOperationCount < 1) || (this.mOperationCount > 122)) {
                throw new AFPDataException(String.format("Illegal Finishing Operation Triplet: Invalid finishing operation count: %s.", this.mOperationCount));
            }

            // Example: a count of 2 with three positions fails here; a count of 2 with null
            // positions passes.
            if ((this.mOperationPositions != null) && (this.mOperationPositions.length != this.mOperationCount)) {
                throw new AFPDataException(String.format("Illegal Finishing Operation Triplet: Finishing operation count (%s) does not match the actual number of specified finishing operation positions (%s).", this.mOperationCount, this.mOperationPositions.length));
            }
        }

        // The upper bound 32767 applies to the offset and, below, to each position, the largest
        // value that still fits a signed 16-bit word.
        if ((this.mOperationAxisOffset != null) && ((this.mOperationAxisOffset < 0) || (this.mOperationAxisOffset > 32767))) {
            throw new AFPDataException(String.format("Illegal Finishing Operation Triplet: Invalid finishing operation axis offset (%s).", this.mOperationAxisOffset));
        }

        if (this.mOperationPositions != null) {
            for (final int operationPosition : this.mOperationPositions) {
                if ((operationPosition < 0) || (operationPosition > 32767)) {
                    throw new AFPDataException(String.format("Illegal Finishing Operation Triplet: Invalid finishing operation position (%s).", operationPosition));
                }
            }
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Arrays.hashCode hashes the positions by content, matching the Arrays.equals comparison
        // in equals.
        result = prime * result + Arrays.hashCode(this.mOperationPositions);
        result = prime * result + Objects.hash(this.mOperationAxisOffset, this.mOperationCount, this.mOperationOption, this.mOperationReferenceCornerOrEdge, this.mOperationType);
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj) || (getClass() != obj.getClass())) {
            return false;
        }
        final FinishingOperationTriplet other = (FinishingOperationTriplet) obj;
        // The enum fields are compared by identity, which is enough because each constant exists
        // only once. The Integer fields use Objects.equals, which compares two nulls as equal.
        return Objects.equals(this.mOperationAxisOffset, other.mOperationAxisOffset) && Objects.equals(this.mOperationCount, other.mOperationCount) && (this.mOperationOption == other.mOperationOption) && Arrays.equals(this.mOperationPositions, other.mOperationPositions)
                && (this.mOperationReferenceCornerOrEdge == other.mOperationReferenceCornerOrEdge) && (this.mOperationType == other.mOperationType);
    }

    @Override
    public String toString() {
        return "Finishing Operation Triplet [\n" +
                "    operationType = " + this.mOperationType + ",\n" +
                "    operationOption = " + this.mOperationOption + ",\n" +
                "    operationReferenceCornerOrEdge = " + this.mOperationReferenceCornerOrEdge + ",\n" +
                "    operationCount = " + this.mOperationCount + ",\n" +
                "    operationAxisOffset = " + this.mOperationAxisOffset + ",\n" +
                "    operationPositions = " + Arrays.toString(this.mOperationPositions) + "\n" +
                "]";
    }

    //==[ Enumerations ]===============================================================================================

    /**
     * Finishing operation type values.
     */
    public static enum FinishingOperationType {

        CORNER_STAPLE(0x01),

        SADDLE_STITCH_OUT(0x02),

        EDGE_STITCH(0x03),

        FOLD_IN(0x04),

        SEPARATION_CUT(0x05),

        PERFORATION_CUT(0x06),

        Z_FOLD(0x07),

        CENTER_FOLD_IN(0x08),

        TRIM_AFTER_CENTER_FOLD_OR_SADDLE_STITCH(0x09),

        PUNCH(0x0A),

        PERFECT_BIND(0x0C),

        RING_BIND(0x0D),

        C_FOLD_IN(0x0E),

        ACCORDION_FOLD_IN(0x0F),

        SADDLE_STITCH_IN(0x12),

        FOLD_OUT(0x14),

        CENTER_FOLD_OUT(0x18),

        C_FOLD_OUT(0x1E),

        ACCORDION_FOLD_OUT(0x1F),

        DOUBLE_PARALLEL_FOLD_IN(0x20),

        DOUBLE_GATE_FOLD_IN(0x21),

        SINGLE_GATE_FOLD_IN(0x22),

        DOUBLE_PARALLEL_FOLD_OUT(0x30),

        DOUBLE_GATE_FOLD_OUT(0x31),

        SINGLE_GATE_FOLD_OUT(0x32);

        /**
         * mCode is the byte written at offset 0 of the content. Codes not listed here, such as
         * 0x0B, have no constant.
         */
        public final int mCode;

        private FinishingOperationType(final int code) {
            this.mCode = code;
            // Each constant registers its code while the enum is initialised, and fromCode then
            // looks the code up in that shared registry.
            EnumCodes.register(this.mCode, this);
        }

        public static FinishingOperationType fromCode(final int code) throws AFPEnumException {
            return EnumCodes.getEnumInstance(code, FinishingOperationType.class);
        }
    }

    /**
     * Finishing operation option values.
     */
    public static enum FinishingOperationOption {

        NO_FINISHING_OPTION(0x00),

        /**
         * These two constants hold the codes accepted in content byte 1.
         */
        CREASE(0x01);

        public final int mCode;

        private FinishingOperationOption(final int code) {
            this.mCode = code;
            EnumCodes.register(this.mCode, this);
        }

        public static FinishingOperationOption fromCode(final int code) throws AFPEnumException {
            return EnumCodes.getEnumInstance(code, FinishingOperationOption.class);
        }
    }

    /**
     * Finishing operation reference corner and edge values.
     */
    public static enum FinishingOperationReferenceCornerOrEdge {

        BOTTOM_RIGHT_CORNER_BOTTOM_EDGE(0x00),

        TOP_RIGHT_CORNER_RIGHT_EDGE(0x01),

        TOP_LEFT_CORNER_TOP_EDGE(0x02),

        BOTTOM_LEFT_CORNER_LEFT_EDGE(0x03),

        /**
         * Code 0xff sits apart from the four corner codes 0 to 3 and is a constant like the
         * others, so validate() accepts it.
         */
        DEVICE_DEFAULT(0xff);

        public final int mCode;

        private FinishingOperationReferenceCornerOrEdge(final int code) {
            this.mCode = code;
            EnumCodes.register(this.mCode, this);
        }

        public static FinishingOperationReferenceCornerOrEdge fromCode(final int code) throws AFPEnumException {
            return EnumCodes.getEnumInstance(code, FinishingOperationReferenceCornerOrEdge.class);
        }
    }

}
