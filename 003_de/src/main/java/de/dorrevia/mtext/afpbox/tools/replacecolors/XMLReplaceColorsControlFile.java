package de.dorrevia.mtext.afpbox.tools.replacecolors;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPColorSpace;
import de.dorrevia.mtext.afpbox.color.AFPGeneralColor;
import de.dorrevia.mtext.afpbox.color.AFPProcessColor;
import de.dorrevia.mtext.afpbox.color.DefaultAFPColorManager;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.BitArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessOrder;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorOrder;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import jakarta.xml.bind.helpers.DefaultValidationEventHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JAXB class for loading a 'replaceColors' control file from an XML stream. It contains
 * a list of replacement rules (again implemented as JAXB objects) and provides some
 * validation for the whole object tree.
 */
@XmlRootElement(name = "replaceColors")
@XmlAccessorType(XmlAccessType.FIELD)
public final class XMLReplaceColorsControlFile {
    /**
     * Adapter for JAXB binding of a single {@link AFPGeneralColor} object. It works with the
     * intermediate representation of class {@link JAXBAFPGeneralColor} which provides public
     * properties with the respective JAXB annotations.
     *
     * Depending on the content of the attributes of the {@link JAXBAFPGeneralColor}, the methods
     * of this adapter translate from or to a regular color representation implemented by
     * different classes, such as {@link AFPProcessColor} or {@link AFPColor}.
     */
    @SuppressFBWarnings("REDOS")
    private static final class XmlTypeAdapterAFPGeneralColor extends XmlAdapter<JAXBAFPGeneralColor,AFPGeneralColor> {
        private static final Pattern PATTERN_HEX_STANDARD_OCA = Pattern.compile("[0-9A-Fa-f]{4}");
        /**
         * Possessive quantifiers prevent backtracking. Only unsigned decimal numbers are accepted,
         * with at least one element, so '[]' and negative values never match. The Arrays.toString
         * format, for example '[8, 8, 8]', matches.
         */
        private static final Pattern PATTERN_INT_ARRAY = Pattern.compile("\\[\\s*+(?<elements>[0-9]++\\s*+(?:,\\s*+[0-9]++)*+)\\]");
        /**
         * The empty string matches too. It only passes the later length check when all bit widths
         * are zero.
         */
        private static final Pattern PATTERN_HEX_DATA = Pattern.compile("[0-9A-Fa-f]*+");

        @Override
        public AFPGeneralColor unmarshal(JAXBAFPGeneralColor marshalled) throws Exception {
            // valueOf needs the exact constant name and throws IllegalArgumentException for
            // unknown names. A missing attribute means RGB.
            final AFPColorSpace colorSpace = (marshalled.mColorSpace != null) ?
                    AFPColorSpace.valueOf(marshalled.mColorSpace) :
                    AFPColorSpace.RGB;
            // STANDARD_OCA is handled separately because it takes neither 'bitsInComponents' nor
            // 'components'.
            if (colorSpace == AFPColorSpace.STANDARD_OCA) {
                return unmarshalStandardOCA(marshalled);
            } else {
                final AFPGeneralColor processColor = unmarshalProcessColor(marshalled, colorSpace);
                // The returned value is discarded. The call runs the conversion once during
                // unmarshalling, so any exception it throws aborts loading instead of surfacing
                // later.
                processColor.toAWTColor(DefaultAFPColorManager.INSTANCE);
                return processColor;
            }
        }

        private static AFPGeneralColor unmarshalStandardOCA(JAXBAFPGeneralColor marshalled) throws AFPException {
            // Exactly four hex digits are required, in either case, and no other value attributes
            // may be present.
            if (marshalled.mHex != null &&
                    PATTERN_HEX_STANDARD_OCA.matcher(marshalled.mHex).matches() &&
                    marshalled.mBitsInComponents == null &&
                    marshalled.mComponents == null) {
                    // Four hex digits give a value in 0..0xFFFF.
                    final int value = Integer.parseInt(marshalled.mHex, 16);
                return new AFPColor(value);
            }
            throw new AFPDataException("Expected 4 digit 'hex' attribute and nothing more.");
        }

        @SuppressWarnings("UnnecessaryDefault")
        private static AFPGeneralColor unmarshalProcessColor(JAXBAFPGeneralColor marshalled, AFPColorSpace colorSpace) throws AFPException {
            final int bitsInComponents[] = parseIntArray(marshalled.mBitsInComponents,
                    "Attribute 'bitsInComponents' missing or invalid - expected format: '[<b1>, <b2>, ... <bn>]'");
            // The component count is checked before 'hex' or 'components' is looked at, so a count
            // mismatch is reported first.
            checkNumberOfComponentsMatchesWithColorSpace(colorSpace, bitsInComponents.length);
            // Exactly one of 'hex' or 'components' must be present. Having both is an error, and
            // so is having neither.
            if (marshalled.mHex != null && marshalled.mComponents != null) {
                throw new AFPDataException("Only one of the attributes 'hex' or 'components' should be used.");
            }
            // Byte length is the total bit width rounded up to whole bytes. For example, [8, 8, 8]
            // gives 24 bits and 3 bytes, and [4, 4, 4] gives 12 bits and (12 + 7) / 8 = 2 bytes.
            final int expectedValueLength = (Arrays.stream(bitsInComponents).sum() + 7) / 8;
            if (marshalled.mHex != null) {
                if (!PATTERN_HEX_DATA.matcher(marshalled.mHex).matches()) {
                    throw new AFPDataException(String.format("Attribute 'hex' invalid - expected format: '1fc', " +
                            "found '%s'.", marshalled.mHex));
                }
                // An odd digit count is padded with a trailing zero nibble, so the value is
                // left-aligned. For example, '1fc' becomes '1fc0', which is 2 bytes and fits 12
                // bits of components.
                final String hex = (marshalled.mHex.length() % 2 == 0) ? marshalled.mHex : marshalled.mHex + "0";
                final byte[] value = HexDataUtil.hexToBytesContinuous(hex);
                if (value.length != expectedValueLength) {
                    throw new AFPDataException(String.format("Attribute 'hex' invalid - expected %s bytes but " +
                            "%s found.", expectedValueLength, value.length));
                }
                return new AFPProcessColor(colorSpace, convertIntArrayToByteArray(bitsInComponents), value);
            } else if (marshalled.mComponents != null) {
                final int components[] = parseIntArray(marshalled.mComponents,
                        "Attribute 'components' invalid - expected format: '[<c1>, <c2>, ... <cn>]'");
                // Each component value needs a matching bit width.
                if (components.length != bitsInComponents.length) {
                    throw new AFPDataException("Attribute 'components' invalid - number of components mismatch.");
                }
                // A new array starts all zero, so the padding bits after the last component stay
                // 0.
                final byte[] value = new byte[expectedValueLength];
                int offset = 0;
                // Zero-width components write nothing and do not advance the bit offset.
                for (int i = 0; i < bitsInComponents.length; ++i) {
                    if (bitsInComponents[i] != 0) {
                        BitArrayUtil.setBits(value, offset, bitsInComponents[i], components[i]);
                        offset += bitsInComponents[i];
                    }
                }
                return new AFPProcessColor(colorSpace, convertIntArrayToByteArray(bitsInComponents), value);
            } else {
                throw new AFPDataException("Expected one of the attributes 'hex' or 'components'.");
            }
        }

        private static void checkNumberOfComponentsMatchesWithColorSpace(AFPColorSpace colorSpace, int numComponents) throws AFPException {
            switch (colorSpace) {
                case RGB:
                case YCrCb:
                case CIELAB:
                case YCbCr:
                    if (numComponents != 3) {
                        throw new AFPDataException(String.format("Attribute 'bitsInComponents' invalid - expected " +
                                "3 components in %s color space but %s found.", colorSpace, numComponents));
                    }
                    break;

                case CMYK:
                    if (numComponents != 4) {
                        throw new AFPDataException(String.format("Attribute 'bitsInComponents' invalid - expected " +
                                "4 components in CMYK color space but %s found.", numComponents));
                    }
                    break;

                case HIGHLIGHT:
                    if (numComponents < 1 || numComponents > 3) {
                        throw new AFPDataException(String.format("Attribute 'bitsInComponents' invalid - expected " +
                                "1 to 3 components in HIGHLIGHT color space but %s found.", numComponents));
                    }
                    break;

                default:
                    // STANDARD_OCA never gets here because unmarshal branches off earlier. Any
                    // constant not listed above ends up here.
                    throw new IllegalStateException("This should never happen.");
            }
        }

        private static byte[] convertIntArrayToByteArray(int[] intArray) throws AFPException {
            final byte[] byteArray = new byte[intArray.length];
            for (int i = 0; i < intArray.length; ++i) {
                // The byte cast must round-trip, so each bit width is limited to 0..127. For
                // example, 200 casts to -56 and is rejected.
                byteArray[i] = (byte) intArray[i];
                if (byteArray[i] != intArray[i]) {
                    throw new AFPDataException("Overflow when parsing a byte array.");
                }
            }
            return byteArray;
        }

        private static int[] parseIntArray(String input, String errorMessage) throws AFPException {
            // The suffix is appended before the null check so that both failures report what was
            // found.
            errorMessage += ", found " + FormatUtil.formatString(input) + ".";
            if (input == null) {
                throw new AFPDataException(errorMessage);
            }
            final Matcher matcher = PATTERN_INT_ARRAY.matcher(input);
            if (!matcher.matches()) {
                throw new AFPDataException(errorMessage);
            }
            final String elements[] = matcher.group("elements").split("\\s*+,\\s*+");
            final int parsed[] = new int[elements.length];
            for (int i = 0; i < elements.length; ++i) {
                // Digit runs beyond the int range throw NumberFormatException here, not
                // AFPDataException.
                parsed[i] = Integer.parseInt(elements[i], 10);
            }
            return parsed;
        }

        @Override
        public JAXBAFPGeneralColor marshal(AFPGeneralColor color) throws Exception {
            // Attributes that are not set stay null and are omitted when written.
            final JAXBAFPGeneralColor jaxbColor = new JAXBAFPGeneralColor();
            if (color instanceof AFPColor) {
                final AFPColor afpColor = (AFPColor)color;
                jaxbColor.mColorSpace = AFPColorSpace.STANDARD_OCA.toString();
                // This is written in lowercase. The reading pattern accepts both cases, so the
                // value round-trips.
                jaxbColor.mHex = String.format("%04x", afpColor.mValue);
            } else if (color instanceof AFPProcessColor) {
                final AFPProcessColor afpProcessColor = (AFPProcessColor)color;
                jaxbColor.mColorSpace = afpProcessColor.mColorSpace.toString();
                // Arrays.toString produces the bracket format that parseIntArray reads back.
                jaxbColor.mBitsInComponents = Arrays.toString(afpProcessColor.mBitsInComponents);
                // Process colors are always written as 'hex', never 'components'. Whole bytes give
                // an even digit count, so no padding is added when reading back.
                jaxbColor.mHex = HexDataUtil.bytesToHexContinuous(afpProcessColor.mValue, afpProcessColor.mValue.length);
            } else {
                throw new IllegalArgumentException("Unsupported color definition: " + color.getClass());
            }
            return jaxbColor;
        }
    }

    /**
     * A list of replace rules which determines this mapping of one color to another.
     */
    @XmlElement(name = "replace", nillable = false)
    public List<Replace> mReplaces = new ArrayList<>();

    /**
     * Checks for the general validity of or error in the control data.
     * @throws AFPException Throws if an error or problem was detected during validation.
     */
    public void validate() throws AFPException {
        // A null list is rejected here even though the field starts as an empty list, because the
        // field is public and can be reassigned.
        if (mReplaces == null) {
            throw new AFPDataException("List of replacements must not be null.");
        }
        // Validation stops at the first null or invalid rule.
        for (Replace replace : mReplaces) {
            if (replace == null) {
                throw new AFPDataException("List of replacements must not contain null element.");
            }
            replace.validate();
        }
    }

    /**
     * A string representation intended for debugging purposes.
     * @return A useful string representation.
     */
    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("XMLReplaceColorsControlFile [\n    replaces = [\n        ");
        boolean isFirst = true;
        // toString iterates mReplaces directly and throws on a null list, unlike validate().
        for (Replace replace : mReplaces) {
            if (!isFirst) {
                stringBuilder.append(",\n        ");
            } else {
                isFirst = false;
            }
            // Nested rule lines are re-indented so they line up inside the list.
            stringBuilder.append(replace.toString().replace("\n", "\n        "));
        }
        stringBuilder.append("\n    ]\n]");
        return stringBuilder.toString();
    }

    /**
     * Loads a 'replace colors' control file from a file given as a {@link File} object.
     * It uses JAXB to do the parsing.
     * @param controlFile The File object of the control file.
     * @return The parsed control file as a Java object.
     * @throws IOException Throws if the loading or parsing was not successful.
     */
    public static XMLReplaceColorsControlFile loadFromFile(File controlFile) throws IOException {
        try {
            final JAXBContext jaxbContext = JAXBContext.newInstance(XMLReplaceColorsControlFile.class);
            final Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            // This handler stops unmarshalling at the first error, including exceptions thrown by
            // the color adapter, and continues on warnings.
            jaxbUnmarshaller.setEventHandler(new DefaultValidationEventHandler());
            try (final InputStream in = new FileInputStream(controlFile)) {
                // validate() is not called here. Callers must call it, because a nil 'input'
                // element loads as null.
                return (XMLReplaceColorsControlFile) jaxbUnmarshaller.unmarshal(in);
            }
        } catch (JAXBException e) {
            // Only JAXB failures are wrapped. An IOException from opening or closing the file
            // propagates unchanged.
            throw new IOException(String.format("Error parsing control file '%s'", controlFile), e);
        }
    }

    /**
     * Details of a separate replace rule which determines the mapping of one specific color to another.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
    public static final class Replace {
        /**
         * The tolerance value which is used to compare the looked up color with the color definition in
         * this replace rule.
         */
        @XmlAttribute(name = "tolerance", required = false)
        public int mTolerance = 4;
        /**
         * The input part of the {@link Replace} rule which defines the look-up color which has to
         * match for the rule to be applied.
         */
        @XmlElement(name = "input", nillable = true)
        @XmlJavaTypeAdapter(XmlTypeAdapterAFPGeneralColor.class)
        public AFPGeneralColor mInput;
        /**
         * The output part of the {@link Replace} rule which defines the replacement color.
         */
        @XmlElement(name = "output", required = true)
        @XmlJavaTypeAdapter(XmlTypeAdapterAFPGeneralColor.class)
        public AFPGeneralColor mOutput;

        /**
         * Checks for the general validity of or error in the replace rule.
         * @throws AFPException Throws if an error or problem was detected during validation.
         */
        public void validate() throws AFPException {
            // An 'input' element marked nil passes JAXB and is only rejected here.
            if (mInput == null || mOutput == null) {
                throw new AFPDataException("Missing 'input' or 'output' color.");
            }
        }

        /**
         * A string representation intended for debugging purposes.
         * @return A useful string representation.
         */
        @Override
        public String toString() {
            return "Replace [\n" +
                    "    tolerance = " + mTolerance + ",\n" +
                    "    input = " + mInput + ",\n" +
                    "    output = " + mOutput + "\n" +
                    "]";
        }
    }

    /**
     * All attributes are kept as raw strings so that the adapter does the parsing and can report
     * format errors with the offending text.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
    private static final class JAXBAFPGeneralColor {
        /**
         * The name of the color space (according to the values of {@link AFPColorSpace}) which is
         * used to interpret {@link #mHex} or {@link #mComponents} as well as the {@link #mBitsInComponents}.
         * In addition, the value 'STANDARD_OCA' can be used together with a 'hex' color in standard OCA format.
         *
         * Having this attribute missing defaults to 'RGB'.
         */
        @XmlAttribute(name = "colorSpace", required = false)
        public String mColorSpace;

        /**
         * A number of comma-separated integer values which determine the bit length of the consecutive
         * color components. The delimiters are opening and closing brackets (similar to the format
         * used by the Java Array method {@link Arrays#toString(int[])}).
         */
        @XmlAttribute(name = "bitsInComponents", required = false)
        public String mBitsInComponents;

        /**
         * A hex string representing the color value which is either the internal representation of
         * this {@link JAXBAFPGeneralColor} object (if it was created from a regular color object like
         * {@link AFPColor} or {@link AFPProcessColor}) or it is the string that was present in the
         * XML document as an attribute 'hex', either as a 4 digit OCA standard hex string or as a
         * hex string that represents the whole or part of a chosen {@link AFPColorSpace}.
         */
        @XmlAttribute(name = "hex", required = false)
        public String mHex;

        /**
         * A number of comma-separated integer values which represent the values of the color components
         * of the color space selected with {@link #mColorSpace}. The delimiters are opening and closing
         * brackets (similar to the format used by the Java Array method {@link Arrays#toString(int[])})
         *
         * If this property is set, also the length of the array must match the number of components of
         * the chosen {@link AFPColorSpace}. The actual bit length of the values is implicitly defined
         * by the bits per component definitions taken from {@link #mBitsInComponents}.
         */
        @XmlAttribute(name = "components", required = false)
        public String mComponents;
    }
}
