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
 * Implementation of the finishing operation triplet (Triplet ID X'85').
 */
public final class FinishingOperationTriplet extends AbstractFinishingOperationTriplet {

    /**
     * Finishing operation types.
     */
    public enum FinishingOperationType {

        /**
         * Corner staple.
         */
        CORNER_STAPLE(0x01),
        /**
         * Saddle stitch out.
         */
        SADDLE_STITCH_OUT(0x02),
        /**
         * Edge stitch.
         */
        EDGE_STITCH(0x03),
        /**
         * Fold in.
         */
        FOLD_IN(0x04),
        /**
         * Separation cut.
         */
        SEPARATION_CUT(0x05),
        /**
         * Perforation cut.
         */
        PERFORATION_CUT(0x06),
        /**
         * Z-fold.
         */
        Z_FOLD(0x07),
        /**
         * Center fold in.
         */
        CENTER_FOLD_IN(0x08),
        /**
         * Trim after center fold or saddle stitch.
         */
        TRIM_AFTER_CENTER_FOLD_OR_SADDLE_STITCH(0x09),
        /**
         * Punch.
         */
        PUNCH(0x0A),
        /**
         * Perfect bind.
         */
        PERFECT_BIND(0x0C),
        /**
         * Ring bind.
         */
        RING_BIND(0x0D),
        /**
         * C-fold in.
         */
        C_FOLD_IN(0x0E),
        /**
         * Accordion fold in.
         */
        ACCORDION_FOLD_IN(0x0F),
        /**
         * Saddle stitch in.
         */
        SADDLE_STITCH_IN(0x12),
        /**
         * Fold out.
         */
        FOLD_OUT(0x14),
        /**
         * Center fold out.
         */
        CENTER_FOLD_OUT(0x18),
        /**
         * C-fold out.
         */
        C_FOLD_OUT(0x1E),
        /**
         * Accordion fold out.
         */
        ACCORDION_FOLD_OUT(0x1F),
        /**
         * Double parallel fold in.
         */
        DOUBLE_PARALLEL_FOLD_IN(0x20),
        /**
         * Double gate fold in.
         */
        DOUBLE_GATE_FOLD_IN(0x21),
        /**
         * Single gate fold in.
         */
        SINGLE_GATE_FOLD_IN(0x22),
        /**
         * Double parallel fold out.
         */
        DOUBLE_PARALLEL_FOLD_OUT(0x30),
        /**
         * Double gate fold out.
         */
        DOUBLE_GATE_FOLD_OUT(0x31),
        /**
         * Single gate fold out.
         */
        SINGLE_GATE_FOLD_OUT(0x32);

        /**
         * Numeric code (X'01', X'02', X'03', X'04', X'05', X'06', X'07', X'08', X'09', X'0A', X'0C', X'0D', X'0E',
         * X'0F', X'12', X'14', X'18', X'1E', X'1F', X'20', X'21', X'22', X'30', X'31', X'32').
         */
        public final int mCode;

        /**
         * Creates an instance of this enum for a specific code and registers it in code mapping table.
         *
         * @param code Specific numeric code (X'01' to X'32').
         */
        FinishingOperationType(int code) {
            mCode = code;
            // Every constant registers its code while the enum is being initialized, before
            // fromCode can run.
            EnumCodes.register(mCode, this);
        }

        /**
         * Gets enum instance for specified numeric code.
         *
         * @param code Specified numeric code.
         * @return Enum instance.
         * @throws AFPEnumException Thrown for unknown code.
         */
        public static FinishingOperationType fromCode(int code) throws AFPEnumException {
            // Only constants of this enum are returned, even though FQNType and others reuse codes
            // such as 0x01. Unknown codes throw.
            return EnumCodes.getEnumInstance(code, FinishingOperationType.class);
        }

    }

    /**
     * Finishing operation reference corners or edges.
     */
    public enum FinishingOperationReferenceCornerOrEdge {

        /**
         * Bottom right corner (bottom edge).
         */
        BOTTOM_RIGHT_CORNER_BOTTOM_EDGE(0x00),
        /**
         * Top right corner (right edge).
         */
        TOP_RIGHT_CORNER_RIGHT_EDGE(0x01),
        /**
         * Top left corner (top edge).
         */
        TOP_LEFT_CORNER_TOP_EDGE(0x02),
        /**
         * Bottom left corner (left edge).
         */
        BOTTOM_LEFT_CORNER_LEFT_EDGE(0x03),
        /**
         * Device default.
         */
        DEVICE_DEFAULT(0xFF);

        /**
         * Numeric code (X'00', X'01', X'02', X'03', X'FF').
         */
        public final int mCode;

        /**
         * Creates an instance of this enum for a specific code and registers it in code mapping table.
         *
         * @param code Specific numeric code (X'00' to X'FF').
         */
        FinishingOperationReferenceCornerOrEdge(int code) {
            mCode = code;
            EnumCodes.register(mCode, this);
        }

        /**
         * Gets enum instance for specified numeric code.
         *
         * @param code Specified numeric code.
         * @return Enum instance.
         * @throws AFPEnumException Thrown for unknown code.
         */
        public static FinishingOperationReferenceCornerOrEdge fromCode(int code)
                throws AFPEnumException {
            return EnumCodes.getEnumInstance(code, FinishingOperationReferenceCornerOrEdge.class);
        }

    }

    /**
     * Finishing operation option.
     */
    public enum FinishingOperationOption {

        /**
         * No finishing option.
         */
        NO_FINISHING_OPTION(0x00),
        /**
         * Crease.
         */
        CREASE(0x01);

        /**
         * Numeric code (X'00', X'01').
         */
        public final int mCode;

        /**
         * Creates an instance of this enum for a specific code and registers it in code mapping table.
         *
         * @param code Specific numeric code (X'00' to X'01').
         */
        FinishingOperationOption(int code) {
            mCode = code;
            EnumCodes.register(mCode, this);
        }

        /**
         * Gets enum instance for specified numeric code.
         *
         * @param code Specified numeric code.
         * @return Enum instance.
         * @throws AFPEnumException Thrown for unknown code.
         */
        public static FinishingOperationOption fromCode(int code) throws AFPEnumException {
            return EnumCodes.getEnumInstance(code, FinishingOperationOption.class);
        }

    }

    /**
     * Finishing operation type.
     */
    public FinishingOperationType mOperationType;
    /**
     * Finishing operation option.
     */
    public FinishingOperationOption mOperationOption;
    /**
     * Finishing operation reference corner/edge.
     */
    public FinishingOperationReferenceCornerOrEdge mOperationReferenceCornerOrEdge;
    /**
     * Finishing operation count or {@code null} for omitted.
     */
    public Integer mOperationCount;
    /**
     * Finishing operation axis offset or {@code null} for omitted.
     */
    public Integer mOperationAxisOffset;
    /**
     * Finishing operation positions or {@code null} for omitted.
     */
    public int[] mOperationPositions;

    /**
     * Creates a new finishing operation triplet.
     *
     * @param operationType                   Finishing operation type.
     * @param operationOption                 Finishing operation option.
     * @param operationReferenceCornerOrEdge  Finishing operation reference corner/edge.
     * @param operationCount                  Finishing operation count or {@code null} for omitted.
     * @param operationAxisOffset             Finishing operation axis offset or {@code null} for omitted.
     * @param operationPositions              Finishing operation positions or {@code null} for omitted.
     */
    public FinishingOperationTriplet(FinishingOperationType operationType,
                                     FinishingOperationOption operationOption,
                                     FinishingOperationReferenceCornerOrEdge operationReferenceCornerOrEdge,
                                     Integer operationCount,
                                     Integer operationAxisOffset,
                                     int[] operationPositions) {

        super(0x85);

        this.mOperationType = operationType;
        this.mOperationOption = operationOption;
        this.mOperationReferenceCornerOrEdge = operationReferenceCornerOrEdge;
        this.mOperationCount = operationCount;
        this.mOperationAxisOffset = operationAxisOffset;
        // The positions are copied so that later changes to the caller's array cannot bypass
        // validation.
        this.mOperationPositions = (operationPositions != null) ? operationPositions.clone() : null;

        // The constructor declares no checked exception, so validation failures surface as
        // IllegalArgumentException and an invalid triplet is never created.
        try {
            validate();
        } catch (AFPException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Creates a finishing operation triplet from raw triplet.
     *
     * @param rawTriplet Raw triplet used to build finishing operation triplet.
     * @throws AFPException Thrown on data error.
     */
    public FinishingOperationTriplet(RawTriplet rawTriplet) throws AFPException {

        super(0x85, rawTriplet);

        // Parse raw triplet...
        byte[] content = rawTriplet.mContent;

        // The fixed part is 7 bytes: type, option, reserved, reference corner or edge, count, and
        // a 2-byte axis offset. Positions follow as 2-byte words.
        if (content.length < 7) {
            throw new AFPDataException("Illegal Finishing Operation Triplet: Too short.");
        }

        // A valid length is always 7 + 2n, which is odd. An even length would leave half a
        // position. For example, 11 is accepted and 10 is rejected.
        if (content.length % 2 != 1) {
            throw new AFPDataException("Illegal Finishing Operation Triplet: Invalid length.");
        }

        mOperationType = FinishingOperationType.fromCode(ByteArrayUtil.getByte(content, 0));
        mOperationOption = FinishingOperationOption.fromCode(ByteArrayUtil.getByte(content, 1));

        // The reserved byte must be zero here, and makeRawTripletContent always writes it as zero.
        if (ByteArrayUtil.getByte(content, 2) != 0) {
            throw new AFPDataException("Illegal Finishing Operation Triplet: Reserved byte must be zero.");
        }

        mOperationReferenceCornerOrEdge =
                FinishingOperationReferenceCornerOrEdge.fromCode(ByteArrayUtil.getByte(content, 3));

        // A count byte of 0 means omitted and becomes null. It is written back as 0, which is why
        // validate rejects 0 as a real count.
        mOperationCount = AFPSpecialValues.replace(ByteArrayUtil.getByte(content, 4), 0x00, null);

        // An axis offset of 0xFFFF means omitted and becomes null. It lies outside the valid range
        // 0..32767, so it cannot clash with a real offset.
        mOperationAxisOffset = AFPSpecialValues.replace(ByteArrayUtil.getWord(content, 5), 0xFFFF, null);

        // Example: 11 content bytes give (11 - 7) / 2 = 2 positions.
        int operationPositionCount = (content.length - 7) / 2;

        if (operationPositionCount > 0) {
            mOperationPositions = new int[operationPositionCount];
            for (int i = 0; i < operationPositionCount; i++) {
                mOperationPositions[i] = ByteArrayUtil.getWord(content, 7 + 2 * i);
            }
        } else {
            // No positions is stored as null, the same as omitted. The count-versus-positions
            // check then does not apply.
            mOperationPositions = null;
        }

        // The same rules as for constructed triplets apply, so a count that disagrees with the
        // number of positions is rejected.
        validate();
    }

    @Override
    protected byte[] makeRawTripletContent(TripletContext context) throws AFPException {

        // The fields are public and may have changed since construction, so they are validated
        // again before encoding.
        validate();

        int numOperationPositions = (mOperationPositions != null) ? mOperationPositions.length : 0;
        // Example: 3 positions need 7 + 2 * 3 = 13 bytes.
        byte[] content = new byte[7 + 2 * numOperationPositions];

        ByteArrayUtil.setByte(content, 0, mOperationType.mCode);
        ByteArrayUtil.setByte(content, 1, mOperationOption.mCode);
        ByteArrayUtil.setByte(content, 2, 0);
        ByteArrayUtil.setByte(content, 3, mOperationReferenceCornerOrEdge.mCode);
        // A null count is written as the omitted marker 0x00, and a null axis offset as 0xFFFF.
        ByteArrayUtil.setByte(content, 4, AFPSpecialValues.replace(mOperationCount, null, 0x00));
        ByteArrayUtil.setWord(content, 5, AFPSpecialValues.replace(mOperationAxisOffset, null, 0xFFFF));

        for (int i = 0; i < numOperationPositions; i++) {
            ByteArrayUtil.setWord(content, 7 + 2 * i, mOperationPositions[i]);
        }

        return content;
    }

    /**
     * Validates this finishing operation instance.
     *
     * @throws AFPException Thrown on validation error.
     */
    private void validate() throws AFPException {

        if (mOperationType == null) {
            throw new AFPDataException("Illegal Finishing Operation Triplet: Missing finishing operation type.");
        }

        if (mOperationOption == null) {
            throw new AFPDataException("Illegal Finishing Operation Triplet: Missing finishing operation option.");
        }

        if (mOperationReferenceCornerOrEdge == null) {
            throw new AFPDataException("Illegal Finishing Operation Triplet: Missing reference corner or edge.");
        }

        if (mOperationCount != null) {
            // 0 is reserved for an omitted count, so a present count must be between 1 and 122.
            if ((mOperationCount < 1) || (mOperationCount > 122)) {
                throw new AFPDataException(String.format(
                        "Illegal Finishing Operation Triplet: Invalid finishing operation count: %s.", mOperationCount));
            }
            // The positions must match the count only when both are given. Positions without a
            // count, or a count without positions, are accepted.
            if (mOperationPositions != null) {
                if (mOperationPositions.length != mOperationCount) {
                    throw new AFPDataException(String.format(
                            "Illegal Finishing Operation Triplet: Finishing operation count (%s) does not match the "
                                    + "actual number of specified finishing operation positions (%s).",
                            mOperationCount, mOperationPositions.length));
                }
            }
        }

        if (mOperationAxisOffset != null) {
            // The upper bound 32767 keeps the axis offset and the positions below 0xFFFF, the
            // marker used for an omitted axis offset.
            if ((mOperationAxisOffset < 0) || (mOperationAxisOffset > 32767)) {
                throw new AFPDataException(String.format(
                        "Illegal Finishing Operation Triplet: Invalid finishing operation axis offset (%s).",
                        mOperationAxisOffset));
            }
        }

        if (mOperationPositions != null) {
            for (int operationPosition : mOperationPositions) {
                if ((operationPosition < 0) || (operationPosition > 32767)) {
                    throw new AFPDataException(String.format(
                            "Illegal Finishing Operation Triplet: Invalid finishing operation position (%s).",
                            operationPosition));
                }
            }
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Hashing uses the array contents, which matches the Arrays.equals comparison in equals.
        result = prime * result + Arrays.hashCode(mOperationPositions);
        result = prime * result + Objects.hash(mOperationAxisOffset, mOperationCount, mOperationOption,
                mOperationReferenceCornerOrEdge, mOperationType);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        FinishingOperationTriplet other = (FinishingOperationTriplet) obj;
        // The enum fields are compared by identity, which is equivalent to equals for enum
        // constants.
        return Objects.equals(mOperationAxisOffset, other.mOperationAxisOffset) && Objects.equals(mOperationCount,
                other.mOperationCount) && mOperationOption == other.mOperationOption
                && Arrays.equals(mOperationPositions, other.mOperationPositions)
                && mOperationReferenceCornerOrEdge == other.mOperationReferenceCornerOrEdge
                && mOperationType == other.mOperationType;
    }

    @Override
    public String toString() {
        return "Finishing Operation Triplet [" + "\n    operationType = " + mOperationType + ",\n    operationOption"
                + " = " + mOperationOption + ",\n    operationReferenceCornerOrEdge = " + mOperationReferenceCornerOrEdge
                + ",\n    operationCount = " + mOperationCount + ",\n    operationAxisOffset = " + mOperationAxisOffset
                + ",\n    operationPositions = " + Arrays.toString(mOperationPositions) + "\n]";
    }

}
