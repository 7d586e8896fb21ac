/*
 * Binds the replace-colors XML control file with JAXB: a root replaceColors element holds a list
 * of replace entries, each with a tolerance attribute and an input and output color. loadFromFile
 * parses the file through a StAX reader with DTD support and external entities turned off, and
 * reports parse failures as IOException. validate is a separate step that the caller must run
 * afterwards to reject null entries and missing colors. Colors are mapped by
 * XmlTypeAdapterAFPGeneralColor between the raw attribute holder JAXBAFPGeneralColor and either an
 * AFPColor (STANDARD_OCA) or an AFPProcessColor (all other color spaces), checking component
 * counts and byte lengths on the way in.
 */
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

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * XML definitions for the control file for the replace colors tool.
 */
@XmlRootElement(name = "replaceColors")
@XmlAccessorType(XmlAccessType.FIELD)
public final class XMLReplaceColorsControlFile {
    /**
     * Entries appear in the order of the replace elements in the document; a file with no replace
     * elements leaves this list empty.
     */
    @XmlElement(name = "replace", nillable = false)
    public List<Replace> mReplaces = new ArrayList<>();

    /**
     * Validate data.
     *
     * @throws AFPException in case of validation errors
     */
    public void validate() throws AFPException {
        if (this.mReplaces == null) {
            throw new AFPDataException("List of replacements must not be null.");
        }

        // Stops at the first invalid entry, so only the first error is reported.
        for (Replace replace : this.mReplaces) {
            if (replace == null) {
                throw new AFPDataException("List of replacements must not contain null element.");
            }
            replace.validate();
        }
    }

    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("XMLReplaceColorsControlFile [\n    replaces = [\n        ");

        boolean isFirst = true;
        for (Replace replace : this.mReplaces) {
            if (!isFirst) {
                stringBuilder.append(",\n        ");
            } else {
                isFirst = false;
            }
            // Each nested line of a Replace's multi-line text is shifted by eight spaces so that
            // it lines up inside the replaces list.
            stringBuilder.append(replace.toString().replace("\n", "\n        "));
        }

        stringBuilder.append("\n    ]\n]");
        return stringBuilder.toString();
    }

    /**
     * Loads a control file.
     */
    public static XMLReplaceColorsControlFile loadFromFile(final File controlFile) throws IOException {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(XMLReplaceColorsControlFile.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            // With this handler, unmarshalling stops at the first error or fatal validation event
            // instead of continuing.
            jaxbUnmarshaller.setEventHandler(new DefaultValidationEventHandler());

            // The stream is closed by try-with-resources after unmarshal has returned.
            try (InputStream in = new FileInputStream(controlFile)) {
                // DTDs and external entities are not resolved
                XMLInputFactory inputFactory = XMLInputFactory.newFactory();
                inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                XMLStreamReader reader = inputFactory.createXMLStreamReader(in);
                // The cast holds because the context knows only this class as a root element.
                return (XMLReplaceColorsControlFile) jaxbUnmarshaller.unmarshal(reader);
            }
        } catch (JAXBException | XMLStreamException e) {
            // JAXB and StAX failures both become an IOException that names the file, with the
            // cause kept.
            throw new IOException(String.format("Error parsing control file '%s'", controlFile), e);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
    public static final class Replace {
        /**
         * Defaults to 4 when the attribute is absent; validate does not range-check it.
         */
        @XmlAttribute(name = "tolerance", required = false)
        public int mTolerance = 4;
        /**
         * Although nillable, a nil or missing input is rejected later by validate.
         */
        @XmlElement(name = "input", nillable = true)
        @XmlJavaTypeAdapter(XmlTypeAdapterAFPGeneralColor.class)
        public AFPGeneralColor mInput;
        @XmlElement(name = "output", required = true)
        @XmlJavaTypeAdapter(XmlTypeAdapterAFPGeneralColor.class)
        public AFPGeneralColor mOutput;

        /**
         * Validate data.
         *
         * @throws AFPException in case of validation errors
         */
        public void validate() throws AFPException {
            // This is the only place where a missing input or output color is rejected after
            // unmarshalling.
            if (this.mInput == null || this.mOutput == null) {
                throw new AFPDataException("Missing 'input' or 'output' color.");
            }
        }

        @Override
        public String toString() {
            return String.format("Replace [\n    tolerance = %s,\n    input = %s,\n    output = %s\n]",
                    this.mTolerance, this.mInput, this.mOutput);
        }
    }

    @SuppressFBWarnings("REDOS")
    private static final class XmlTypeAdapterAFPGeneralColor extends XmlAdapter<JAXBAFPGeneralColor, AFPGeneralColor> {
        /**
         * Exactly four hex digits of either case, for example "0A1b".
         */
        private static final Pattern PATTERN_HEX_STANDARD_OCA = Pattern.compile("[0-9A-Fa-f]{4}");
        /**
         * A bracketed, comma-separated list of unsigned decimal integers with optional whitespace,
         * for example "[8, 8, 8]". "[]" and negative numbers do not match, so a successful match
         * always has at least one element. Possessive quantifiers keep matching from backtracking.
         */
        private static final Pattern PATTERN_INT_ARRAY = Pattern.compile("\\[\\s*+(?<elements>[0-9]++(?:\\s*+,\\s*+[0-9]++)*+)\\s*+\\]");
        /**
         * Any number of hex digits, including none; the byte-length check in unmarshalProcessColor
         * rejects wrong counts.
         */
        private static final Pattern PATTERN_HEX_DATA = Pattern.compile("[0-9A-Fa-f]*+");

        @Override
        public AFPGeneralColor unmarshal(JAXBAFPGeneralColor marshalled) throws Exception {
            // A missing colorSpace attribute means RGB. The name must match an enum constant
            // exactly, or valueOf throws IllegalArgumentException.
            final AFPColorSpace colorSpace = marshalled.mColorSpace != null
                    ? AFPColorSpace.valueOf(marshalled.mColorSpace)
                    : AFPColorSpace.RGB;

            // STANDARD_OCA is the only color space that yields an AFPColor; every other space goes
            // the process-color route.
            if (colorSpace == AFPColorSpace.STANDARD_OCA) {
                return unmarshalStandardOCA(marshalled);
            }

            final AFPGeneralColor processColor = unmarshalProcessColor(marshalled, colorSpace);
            // The return value is not used; any exception this conversion raises propagates out of
            // unmarshal and fails the load.
            processColor.toAWTColor(DefaultAFPColorManager.INSTANCE);
            return processColor;
        }

        private static AFPGeneralColor unmarshalStandardOCA(JAXBAFPGeneralColor marshalled) throws AFPException {
            // Requires a hex value and forbids the process-color attributes. colorSpace itself is
            // already known to be STANDARD_OCA at this point.
            if (marshalled.mHex == null || !PATTERN_HEX_STANDARD_OCA.matcher(marshalled.mHex).matches()
                    || marshalled.mBitsInComponents != null || marshalled.mComponents != null) {
                throw new AFPDataException("Expected 4 digit 'hex' attribute and nothing more.");
            }

            // For example, "00ff" parses to 255.
            final int value = Integer.parseInt(marshalled.mHex, 16);
            return new AFPColor(value);
        }

        private static AFPGeneralColor unmarshalProcessColor(JAXBAFPGeneralColor marshalled, AFPColorSpace colorSpace)
                throws AFPException {
            // bitsInComponents is mandatory for process colors and fixes both the component count
            // and the value length.
            final int[] bitsInComponents = parseIntArray(marshalled.mBitsInComponents,
                    "Attribute 'bitsInComponents' missing or invalid - expected format: '[<b1>, <b2>, ... <bn>]'");
            checkNumberOfComponentsMatchesWithColorSpace(colorSpace, bitsInComponents.length);

            // Exactly one of hex or components must be given; the case where both are absent is
            // rejected at the end of this method.
            if (marshalled.mHex != null && marshalled.mComponents != null) {
                throw new AFPDataException("Only one of the attributes 'hex' or 'components' should be used.");
            }

            // Total bits rounded up to whole bytes, for example [8, 8, 8] gives (24 + 7) / 8 = 3
            // bytes and [4, 4, 4] gives (12 + 7) / 8 = 2 bytes.
            final int expectedValueLength = (Arrays.stream(bitsInComponents).sum() + 7) / 8;

            if (marshalled.mHex != null) {
                if (!PATTERN_HEX_DATA.matcher(marshalled.mHex).matches()) {
                    throw new AFPDataException(String.format("Attribute 'hex' invalid - expected format: '1fc', found '%s'.",
                            marshalled.mHex));
                }

                // An odd digit count is padded with a trailing zero, so "1fc" becomes "1fc0",
                // which is 2 bytes and fits [4, 4, 4].
                final String hex = marshalled.mHex.length() % 2 == 0 ? marshalled.mHex : marshalled.mHex + "0";
                final byte[] value = HexDataUtil.hexToBytesContinuous(hex);
                // For [8, 8, 8], 6 hex digits are needed; 5 digits also pass because padding
                // brings them to 6.
                if (value.length != expectedValueLength) {
                    throw new AFPDataException(String.format("Attribute 'hex' invalid - expected %s bytes but %s found.",
                            expectedValueLength, value.length));
                }

                return new AFPProcessColor(colorSpace, convertIntArrayToByteArray(bitsInComponents), value);
            }

            if (marshalled.mComponents != null) {
                final int[] components = parseIntArray(marshalled.mComponents,
                        "Attribute 'components' invalid - expected format: '[<c1>, <c2>, ... <cn>]'");
                if (components.length != bitsInComponents.length) {
                    throw new AFPDataException("Attribute 'components' invalid - number of components mismatch.");
                }

                // Components are packed one after another starting at bit 0. For [4, 4, 4] with
                // components [1, 2, 3], they are written at bit offsets 0, 4 and 8 of a 2-byte
                // array.
                final byte[] value = new byte[expectedValueLength];
                int offset = 0;
                for (int i = 0; i < bitsInComponents.length; i++) {
                    // A component with a width of 0 takes no bits, and its given value is ignored.
                    if (bitsInComponents[i] != 0) {
                        BitArrayUtil.setBits(value, offset, bitsInComponents[i], components[i]);
                        offset += bitsInComponents[i];
                    }
                }

                return new AFPProcessColor(colorSpace, convertIntArrayToByteArray(bitsInComponents), value);
            }

            // Neither hex nor components was present.
            throw new AFPDataException("Expected one of the attributes 'hex' or 'components'.");
        }

        private static void checkNumberOfComponentsMatchesWithColorSpace(AFPColorSpace colorSpace, int numComponents)
                throws AFPException {
            // RGB, CIELAB, YCrCb and YCbCr need 3 components, CMYK needs 4, and HIGHLIGHT needs 1
            // to 3. Any other space, including STANDARD_OCA, which is handled before this call,
            // falls to the default branch.
            switch (colorSpace) {
                case RGB:
                case CIELAB:
                case YCrCb:
                case YCbCr:
                    if (numComponents != 3) {
                        throw new AFPDataException(String.format("Attribute 'bitsInComponents' invalid - expected 3 components in %s color space but %s found.",
                                colorSpace, numComponents));
                    }
                    break;
                case CMYK:
                    if (numComponents != 4) {
                        throw new AFPDataException(String.format("Attribute 'bitsInComponents' invalid - expected 4 components in CMYK color space but %s found.",
                                numComponents));
                    }
                    break;
                case HIGHLIGHT:
                    if (numComponents < 1 || numComponents > 3) {
                        throw new AFPDataException(String.format("Attribute 'bitsInComponents' invalid - expected 1 to 3 components in HIGHLIGHT color space but %s found.",
                                numComponents));
                    }
                    break;
                default:
                    throw new IllegalStateException("This should never happen.");
            }
        }

        private static byte[] convertIntArrayToByteArray(int[] intArray) throws AFPException {
            final byte[] byteArray = new byte[intArray.length];
            for (int i = 0; i < intArray.length; i++) {
                // The narrowing cast is checked by comparing back to the int. For example, 200
                // casts to -56 and is rejected, so with the non-negative input from parseIntArray,
                // only values 0 to 127 pass.
                byteArray[i] = (byte) intArray[i];
                if (byteArray[i] != intArray[i]) {
                    throw new AFPDataException("Overflow when parsing a byte array.");
                }
            }
            return byteArray;
        }

        private static int[] parseIntArray(String input, String errorMessage) throws AFPException {
            // The message is finished here so that both failure paths report the offending input.
            errorMessage = errorMessage + ", found " + FormatUtil.formatString(input) + ".";

            if (input == null) {
                throw new AFPDataException(errorMessage);
            }

            final Matcher matcher = PATTERN_INT_ARRAY.matcher(input);
            if (!matcher.matches()) {
                throw new AFPDataException(errorMessage);
            }

            // The pattern already guarantees only digits between the separators. A digit run
            // beyond int range still makes parseInt throw NumberFormatException rather than
            // AFPDataException.
            final String[] elements = matcher.group("elements").split("\\s*+,\\s*+");
            final int[] parsed = new int[elements.length];
            for (int i = 0; i < elements.length; i++) {
                parsed[i] = Integer.parseInt(elements[i], 10);
            }
            return parsed;
        }

        @Override
        public JAXBAFPGeneralColor marshal(AFPGeneralColor color) throws Exception {
            final JAXBAFPGeneralColor jaxbColor = new JAXBAFPGeneralColor();
            if (color instanceof AFPColor) {
                final AFPColor afpColor = (AFPColor) color;
                jaxbColor.mColorSpace = AFPColorSpace.STANDARD_OCA.toString();
                // Zero-padded lowercase hex, for example 255 becomes "00ff", matching
                // PATTERN_HEX_STANDARD_OCA.
                jaxbColor.mHex = String.format("%04x", afpColor.mValue);
                return jaxbColor;
            }

            if (color instanceof AFPProcessColor) {
                final AFPProcessColor afpProcessColor = (AFPProcessColor) color;
                jaxbColor.mColorSpace = afpProcessColor.mColorSpace.toString();
                // Arrays.toString gives text such as "[8, 8, 8]", which PATTERN_INT_ARRAY parses
                // back.
                jaxbColor.mBitsInComponents = Arrays.toString(afpProcessColor.mBitsInComponents);
                jaxbColor.mHex = HexDataUtil.bytesToHexContinuous(afpProcessColor.mValue, afpProcessColor.mValue.length);
                return jaxbColor;
            }

            // Any AFPGeneralColor subtype other than the two above cannot be written.
            throw new IllegalArgumentException("Unsupported color definition: " + color.getClass());
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
    private static final class JAXBAFPGeneralColor {
        @XmlAttribute(name = "colorSpace", required = false)
        public String mColorSpace;

        @XmlAttribute(name = "bitsInComponents", required = false)
        public String mBitsInComponents;

        @XmlAttribute(name = "hex", required = false)
        public String mHex;

        @XmlAttribute(name = "components", required = false)
        public String mComponents;
    }
}
