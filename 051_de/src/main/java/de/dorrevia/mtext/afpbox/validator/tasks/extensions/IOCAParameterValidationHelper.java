/*
 * Checks the parameters of a single IOCA image against the rules of its declared function set and
 * logs each violation through the validation context as an error, warning or info. The caller
 * passes the image node, context and function set once to the constructor, then supplies the
 * decoded parameters to process. process runs three checks in a fixed order: IDE size, IDE
 * structure, then compression, recording algorithm and bit order. The checks only log and never
 * stop one another, so one image can collect several messages. Static tables map function sets and
 * IDE sizes to the values they allow, and the validators look up their rules there.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.extensions;

import de.dorrevia.mtext.afpbox.color.AFPColorSpace;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.ioca.IOCABitOrder;
import de.dorrevia.mtext.afpbox.ioca.IOCACompressionAlgorithm;
import de.dorrevia.mtext.afpbox.ioca.IOCAFunctionSetIdentifier;
import de.dorrevia.mtext.afpbox.ioca.IOCARecordingAlgorithm;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Helper class to validate the parameter of one IOCA image.
 */
class IOCAParameterValidationHelper {

    /**
     * Node every log message is attached to.
     */
    private final AFPObjectNode mImageNode;
    private final AFPValidationContext mContext;
    /**
     * May be null, meaning no function set was given; the size and structure checks then return
     * without checking, and the encoding check only rejects SOLID_FILL_RECTANGLE.
     */
    private final IOCAFunctionSetIdentifier mFunctionSet;

    /**
     * Compressions each function set accepts; validateImageEncoding looks up the current set here
     * before checking the IDE-size table.
     */
    private static final EnumMap<IOCAFunctionSetIdentifier, Set<IOCACompressionAlgorithm>> COMPRESSIONS_BY_FS =
            new EnumMap<IOCAFunctionSetIdentifier, Set<IOCACompressionAlgorithm>>(IOCAFunctionSetIdentifier.class);
    static {
        COMPRESSIONS_BY_FS.put(IOCAFunctionSetIdentifier.FUNCTION_SET_10,
                EnumSet.of(IOCACompressionAlgorithm.NO_COMPRESSION, IOCACompressionAlgorithm.IBM_MMR, IOCACompressionAlgorithm.G4_MMR));
        COMPRESSIONS_BY_FS.put(IOCAFunctionSetIdentifier.FUNCTION_SET_11,
                EnumSet.of(IOCACompressionAlgorithm.NO_COMPRESSION, IOCACompressionAlgorithm.IBM_MMR, IOCACompressionAlgorithm.G4_MMR,
                        IOCACompressionAlgorithm.ABIC, IOCACompressionAlgorithm.CONCATENATED_ABIC, IOCACompressionAlgorithm.JPEG_ALGORITHMS));
        COMPRESSIONS_BY_FS.put(IOCAFunctionSetIdentifier.FUNCTION_SET_40,
                EnumSet.of(IOCACompressionAlgorithm.NO_COMPRESSION, IOCACompressionAlgorithm.IBM_MMR, IOCACompressionAlgorithm.G4_MMR, IOCACompressionAlgorithm.ABIC));
        COMPRESSIONS_BY_FS.put(IOCAFunctionSetIdentifier.FUNCTION_SET_42,
                EnumSet.of(IOCACompressionAlgorithm.NO_COMPRESSION, IOCACompressionAlgorithm.IBM_MMR, IOCACompressionAlgorithm.G4_MMR,
                        IOCACompressionAlgorithm.ABIC, IOCACompressionAlgorithm.SOLID_FILL_RECTANGLE));
        COMPRESSIONS_BY_FS.put(IOCAFunctionSetIdentifier.FUNCTION_SET_45,
                EnumSet.of(IOCACompressionAlgorithm.NO_COMPRESSION, IOCACompressionAlgorithm.IBM_MMR, IOCACompressionAlgorithm.G4_MMR,
                        IOCACompressionAlgorithm.ABIC, IOCACompressionAlgorithm.SOLID_FILL_RECTANGLE,
                        IOCACompressionAlgorithm.JPEG_ALGORITHMS, IOCACompressionAlgorithm.TIFF_LZW));
    }

    /**
     * Compressions that can be combined with each IDE size; a size with no entry, such as 2, skips
     * this check.
     */
    private static final Map<Integer, Set<IOCACompressionAlgorithm>> COMPRESSIONS_BY_IDE_SIZE = new LinkedHashMap<Integer, Set<IOCACompressionAlgorithm>>();
    static {
        COMPRESSIONS_BY_IDE_SIZE.put(1,
                EnumSet.of(IOCACompressionAlgorithm.NO_COMPRESSION, IOCACompressionAlgorithm.ABIC, IOCACompressionAlgorithm.IBM_MMR,
                        IOCACompressionAlgorithm.G4_MMR, IOCACompressionAlgorithm.SOLID_FILL_RECTANGLE));
        COMPRESSIONS_BY_IDE_SIZE.put(4, EnumSet.of(IOCACompressionAlgorithm.NO_COMPRESSION, IOCACompressionAlgorithm.CONCATENATED_ABIC));
        COMPRESSIONS_BY_IDE_SIZE.put(8,
                EnumSet.of(IOCACompressionAlgorithm.NO_COMPRESSION, IOCACompressionAlgorithm.CONCATENATED_ABIC,
                        IOCACompressionAlgorithm.JPEG_ALGORITHMS, IOCACompressionAlgorithm.TIFF_LZW));
        COMPRESSIONS_BY_IDE_SIZE.put(24,
                EnumSet.of(IOCACompressionAlgorithm.NO_COMPRESSION, IOCACompressionAlgorithm.JPEG_ALGORITHMS, IOCACompressionAlgorithm.TIFF_LZW));
        COMPRESSIONS_BY_IDE_SIZE.put(32,
                EnumSet.of(IOCACompressionAlgorithm.NO_COMPRESSION, IOCACompressionAlgorithm.JPEG_ALGORITHMS, IOCACompressionAlgorithm.TIFF_LZW));
    }

    /**
     * IDE sizes each function set accepts; the sets keep insertion order so the "expected" part of
     * the message reads, for example, [1, 4, 32].
     */
    private static final Map<IOCAFunctionSetIdentifier, Set<Integer>> IDE_SIZES_BY_FUNCTION_SET =
            new EnumMap<IOCAFunctionSetIdentifier, Set<Integer>>(IOCAFunctionSetIdentifier.class);
    static {
        IDE_SIZES_BY_FUNCTION_SET.put(IOCAFunctionSetIdentifier.FUNCTION_SET_10, Collections.singleton(1));
        IDE_SIZES_BY_FUNCTION_SET.put(IOCAFunctionSetIdentifier.FUNCTION_SET_11, new LinkedHashSet<Integer>(Arrays.asList(1, 4, 8, 24)));
        IDE_SIZES_BY_FUNCTION_SET.put(IOCAFunctionSetIdentifier.FUNCTION_SET_40, Collections.singleton(1));
        IDE_SIZES_BY_FUNCTION_SET.put(IOCAFunctionSetIdentifier.FUNCTION_SET_42, new LinkedHashSet<Integer>(Arrays.asList(1, 4)));
        IDE_SIZES_BY_FUNCTION_SET.put(IOCAFunctionSetIdentifier.FUNCTION_SET_45, new LinkedHashSet<Integer>(Arrays.asList(1, 4, 32)));
    }

    /**
     * Kept separate from the allowed sizes: a size found here is still invalid, but is logged as a
     * warning rather than an error.
     */
    private static final Map<IOCAFunctionSetIdentifier, Set<Integer>> IDE_SIZES_BY_FUNCTION_SET_WARNING_ONLY =
            new EnumMap<IOCAFunctionSetIdentifier, Set<Integer>>(IOCAFunctionSetIdentifier.class);
    static {
        // IDE sizes outside the allowed set that are only reported as a warning
        IDE_SIZES_BY_FUNCTION_SET_WARNING_ONLY.put(IOCAFunctionSetIdentifier.FUNCTION_SET_45, Collections.singleton(24));
    }

    public IOCAParameterValidationHelper(AFPObjectNode imageNode, AFPValidationContext context, IOCAFunctionSetIdentifier functionSet) {
        mImageNode = imageNode;
        mContext = context;
        mFunctionSet = functionSet;
    }

    /**
     * Each check may log on its own, so a size error does not suppress the structure or encoding
     * checks that follow.
     */
    public void process(IOCACompressionAlgorithm compression, IOCARecordingAlgorithm recording, IOCABitOrder bitOrder,
                        int ideSize, int ideStructureflags, AFPColorSpace colorSpace, byte[] bitsInComponents) {

        validateIDESize(ideSize);
        validateIDEStructure(ideSize, ideStructureflags, colorSpace, bitsInComponents);
        validateImageEncoding(compression, recording, bitOrder, ideSize);
    }

    private void validateIDESize(int ideSize) {
        if (mFunctionSet != null) {
            Set<Integer> allowedIDESizes = IDE_SIZES_BY_FUNCTION_SET.get(mFunctionSet);
            // A set with no table entry skips the check. Example: FS 45 with ideSize 24 is not in
            // {1, 4, 32} but is in the warning set, so a warning is logged; ideSize 8 is logged as
            // an error.
            if (allowedIDESizes != null && !allowedIDESizes.contains(ideSize)) {
                final String message = "IDE size = %d not supported in IOCA %s, expected: %s";
                Set<Integer> warningOnlyIDESizes = IDE_SIZES_BY_FUNCTION_SET_WARNING_ONLY.get(mFunctionSet);
                if (warningOnlyIDESizes != null && warningOnlyIDESizes.contains(ideSize)) {
                    mContext.logWarning(mImageNode, message, ideSize, mFunctionSet, allowedIDESizes);
                }
                else {
                    mContext.logError(mImageNode, message, ideSize, mFunctionSet, allowedIDESizes);
                }
            }
        }
    }

    /**
     * Chooses the structure rules from the function set and IDE size; a size not handled for that
     * set, such as 32 under FS 11, gets no structure check, as the size check has already reported
     * it.
     */
    private void validateIDEStructure(int ideSize, int flags, AFPColorSpace colorSpace, byte[] bitsInComponents) {

        if (mFunctionSet == null) {
            return;
        }

        switch (mFunctionSet) {
            case FUNCTION_SET_10:
                // no IDE structure check for FS 10
                break;
            case FUNCTION_SET_11:
                switch (ideSize) {
                    case 1:
                        validateIDEStructureBinary(flags, colorSpace, bitsInComponents);
                        break;
                    case 4:
                    case 8:
                        validateIDEStructureGrayscale(ideSize, flags, colorSpace, bitsInComponents);
                        break;
                    case 24:
                        validateIDEStructure24Bit(flags, colorSpace, bitsInComponents);
                        break;
                }
                break;
            case FUNCTION_SET_40:
            case FUNCTION_SET_42:
            case FUNCTION_SET_45:
                switch (ideSize) {
                    case 1:
                        validateIDEStructureBinary(flags, colorSpace, bitsInComponents);
                        break;
                    case 4:
                    case 32:
                        validateIDEStructureCMYK(ideSize, flags, colorSpace, bitsInComponents);
                        break;
                }
                break;
            // Any function set value not listed above ends validation with an
            // IllegalStateException instead of a log entry.
            default:
                throw new IllegalStateException("This should never happen - unknown function set.");
        }
    }

    /**
     * A binary image must have zero flags, a YCrCb or YCbCr color space and component bits {1, 0,
     * 0}.
     */
    private void validateIDEStructureBinary(int flags, AFPColorSpace colorSpace, byte[] bitsInComponents) {

        // With no color space, flags and component bits are not checked either.
        if (colorSpace == null) {
            // no IDE structure parameters to check
            return;
        }

        if (flags != 0) {
            mContext.logError(mImageNode, "Invalid flags X'%s' for binary image", FormatUtil.formatHex2Digit(flags));
        }
        if (colorSpace != AFPColorSpace.YCrCb && colorSpace != AFPColorSpace.YCbCr) {
            mContext.logError(mImageNode, "Color space %s is not supported in binary images", colorSpace);
        }
        byte[] expectedBits = new byte[] {1, 0, 0};
        validateBitsInComponents(expectedBits, bitsInComponents);
    }

    /**
     * Grayscale uses the same color spaces as binary, but the first component must carry all
     * ideSize bits and only flag bit 0x40 may be set.
     */
    private void validateIDEStructureGrayscale(int ideSize, int flags, AFPColorSpace colorSpace, byte[] bitsInComponents) {

        if (colorSpace == null) {
            // no IDE structure parameters to check
            return;
        }

        // Masking out 0x40 accepts 0x00 and 0x40, while 0x41 or 0x80 leaves a bit set and is
        // logged.
        if ((flags & ~0x40) != 0) {
            mContext.logError(mImageNode, "Invalid flags X'%s' for grayscale image", FormatUtil.formatHex2Digit(flags));
        }
        if (colorSpace != AFPColorSpace.YCrCb && colorSpace != AFPColorSpace.YCbCr) {
            mContext.logError(mImageNode, "Color space %s is not supported in grayscale images", colorSpace);
        }
        // Example: ideSize 8 expects {8, 0, 0} and ideSize 4 expects {4, 0, 0}; the cast is safe
        // because only 4 and 8 reach here.
        byte[] expectedBits = new byte[] {(byte) ideSize, 0, 0};
        validateBitsInComponents(expectedBits, bitsInComponents);
    }

    /**
     * A 24-bit image needs zero flags and three 8-bit components.
     */
    private void validateIDEStructure24Bit(int flags, AFPColorSpace colorSpace, byte[] bitsInComponents) {

        if (colorSpace == null) {
            // no IDE structure parameters to check
            return;
        }

        if (flags != 0) {
            mContext.logError(mImageNode, "Invalid flags X'%s' for 24-bit image", FormatUtil.formatHex2Digit(flags));
        }
        // Unlike binary and grayscale, RGB is also accepted here.
        if (colorSpace != AFPColorSpace.RGB && colorSpace != AFPColorSpace.YCrCb && colorSpace != AFPColorSpace.YCbCr) {
            mContext.logError(mImageNode, "Color space %s is not supported in 24-bit images", colorSpace);
        }
        validateBitsInComponents(new byte[] {8, 8, 8}, bitsInComponents);
    }

    /**
     * Used for IDE sizes 4 and 32 under FS 40, 42 and 45; the color space must be CMYK and flags
     * must be zero.
     */
    private void validateIDEStructureCMYK(int ideSize, int flags, AFPColorSpace colorSpace, byte[] bitsInComponents) {

        if (colorSpace == null) {
            // no IDE structure parameters to check
            return;
        }

        if (flags != 0) {
            mContext.logError(mImageNode, "Invalid flags X'%s' for CMYK image", FormatUtil.formatHex2Digit(flags));
        }
        if (colorSpace != AFPColorSpace.CMYK) {
            mContext.logError(mImageNode, "Color space %s is not supported in CMYK images", colorSpace);
        }

        // The IDE size is split evenly over the four CMYK components: 32 gives {8, 8, 8, 8} and 4
        // gives {1, 1, 1, 1}.
        byte componentSize = (byte) (ideSize / 4);
        validateBitsInComponents(new byte[] {componentSize, componentSize, componentSize, componentSize}, bitsInComponents);
    }

    /**
     * Compares the component bit counts the image declares with the expected ones and logs one
     * error that shows both arrays.
     */
    private void validateBitsInComponents(byte[] expected, byte[] actual) {
        // A shorter actual array is padded with zeros, so {8} matches {8, 0, 0}; copyOf returns a
        // new array, so the caller's array is left as it was. A longer array is not trimmed, so
        // {1, 0, 0, 0} does not match {1, 0, 0}.
        if (actual.length < expected.length) {
            actual = Arrays.copyOf(actual, expected.length);
        }
        if (!Arrays.equals(expected, actual)) {
            mContext.logError(mImageNode, "Invalid number of bits in components, expected %s but %s found.",
                    Arrays.toString(expected), Arrays.toString(actual));
        }
    }

    /**
     * Checks compression against the function set, then against the IDE size, then checks the
     * recording algorithm and bit order.
     */
    private void validateImageEncoding(IOCACompressionAlgorithm compression, IOCARecordingAlgorithm recording, IOCABitOrder bitOrder, int ideSize) {
        // Without a function set, no compression other than solid fill is rejected, and recording
        // and bit order are not checked.
        if (mFunctionSet == null) {
            if (compression == IOCACompressionAlgorithm.SOLID_FILL_RECTANGLE) {
                mContext.logError(mImageNode, "%s compression algorithm not supported if the function set is not specified", IOCACompressionAlgorithm.SOLID_FILL_RECTANGLE);
            }
            return;
        }

        Set<IOCACompressionAlgorithm> allowedCompressions = COMPRESSIONS_BY_FS.get(mFunctionSet);
        // If the function set rejects the compression, only that message is logged and the
        // IDE-size check below is skipped.
        if (!allowedCompressions.contains(compression)) {
            String msg = String.format("%s compression algorithm not supported in IOCA %s", compression, mFunctionSet);
            // TIFF_LZW is absent from the FS 11 table, so it reaches this branch and is logged as
            // info instead of an error.
            if (compression == IOCACompressionAlgorithm.TIFF_LZW && mFunctionSet == IOCAFunctionSetIdentifier.FUNCTION_SET_11) {
                // TIFF LZW in IOCA FS 11 is only reported as info
                mContext.logInfo(mImageNode, msg);
            }
            else {
                mContext.logError(mImageNode, msg);
            }
        }
        else {
            // Reached only when the function set allows the compression. Example: FS 11 with
            // JPEG_ALGORITHMS is allowed, but with ideSize 1 the size table lacks JPEG, so an
            // error is logged.
            allowedCompressions = COMPRESSIONS_BY_IDE_SIZE.get(ideSize);
            if (allowedCompressions != null && !allowedCompressions.contains(compression)) {
                mContext.logError(mImageNode, "%s compression algorithm cannot be combined with IDE size = %d (EC-9511)", compression, ideSize);
            }
        }

        // RIDIC passes for every function set; UNPADDED_RIDIC passes only in FS 40, 42 and 45; any
        // other recording algorithm is logged as unsupported.
        switch (recording) {
            case RIDIC:
                break;
            case UNPADDED_RIDIC:
                if (mFunctionSet != IOCAFunctionSetIdentifier.FUNCTION_SET_40 &&
                    mFunctionSet != IOCAFunctionSetIdentifier.FUNCTION_SET_42 &&
                    mFunctionSet != IOCAFunctionSetIdentifier.FUNCTION_SET_45) {
                    mContext.logError(mImageNode, "%s recoding algorithm was introduced in IOCA FS 40", recording);
                }
                break;
            default:
                mContext.logError(mImageNode, "%s recoding algorithm is not supported in IOCA %s", recording, mFunctionSet);
                break;
        }

        // Only FS 10 is checked here: a non-null bit order is an error there and is accepted in
        // every other function set.
        if (mFunctionSet == IOCAFunctionSetIdentifier.FUNCTION_SET_10 && bitOrder != null) {
            mContext.logError(mImageNode, "Bit order (BITORDR) parameter was introduced in IOCA FS 11");
        }
    }

}
