/*
 * Turns Color values into text of the form rgb(r,g,b[,a]), cmyk(c,m,y,k[,a]) or none, and parses
 * that text back. deconvert checks in turn for a constant reference, for none, for the closing
 * parenthesis and for a prefix, then hands the text after the prefix to parseColor, which reads
 * the comma-separated integers in order. The mUseAlpha flag, fixed at construction, decides
 * whether a non-zero alpha is written and kept on reading. Alpha 0 survives in both directions
 * regardless of the flag.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ColorConstantValue;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ColorConverter implements Converter<Color> {
    public static final String RGB_PREFIX = "rgb(";
    public static final String CMYK_PREFIX = "cmyk(";
    /**
     * When false, only transparent alpha is written or read; any other alpha is dropped on write
     * and read back as opaque.
     */
    private final boolean mUseAlpha;

    /**
     * The public default ignores non-transparent alpha; only subclasses can turn full alpha on.
     */
    public ColorConverter() {
        this(false);
    }

    protected ColorConverter(boolean useAlpha) {
        mUseAlpha = useAlpha;
    }

    @Override
    public String convert(Color value) throws SerializationException {
        // With mUseAlpha false, alpha 128 is omitted, while alpha 0 is written as an extra last
        // value.
        return value.toString(mUseAlpha || value.getAlpha() == Color.ALPHA_TRANSPARENT);
    }

    @Override
    public Color deconvert(String convertedValue) throws SerializationException {
        // Null or empty text means no color rather than an error.
        if (convertedValue == null || convertedValue.isEmpty()) return null;

        String constantName = Constants.parseConstantName(convertedValue);
        if (constantName != null) {
            // A constant reference is returned as a ColorConstantValue carrying the name, not
            // parsed as numbers.
            return new ColorConstantValue(constantName);
        }

        if ("none".equals(convertedValue)) {
            return Color.NONE;
        }

        if (!convertedValue.endsWith(")")) {
            throw new SerializationException(DOMMessagesService.Instance.get().invalidColorValue(convertedValue));
        }

        String value;
        if (convertedValue.startsWith(RGB_PREFIX)) {
            value = convertedValue.substring(RGB_PREFIX.length());
            return parseColor(value, true, convertedValue);
        } else if (convertedValue.startsWith(CMYK_PREFIX)) {
            value = convertedValue.substring(CMYK_PREFIX.length());
            return parseColor(value, false, convertedValue);
        }

        throw new SerializationException(DOMMessagesService.Instance.get().invalidColorValue(convertedValue));
    }

    /**
     * Surrounding spaces are trimmed, so "rgb(10, 20, 30)" parses. The error message names both
     * the whole text and the bad segment.
     */
    private int intValue(String value, String convertedValue) throws SerializationException {
        try {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e) {
            throw new SerializationException(DOMMessagesService.Instance.get().invalidColorSegment(convertedValue, value));
        }
    }

    /**
     * value is the text after the prefix and still ends with ')'. For "10,20,30)", one = 10 and
     * two = 20; no further comma follows, so four = 30 is read up to the parenthesis. For RGB the
     * third slot is skipped and four holds blue.
     */
    private Color parseColor(String value, boolean rgb, String convertedValue) throws SerializationException {
        int start = 0;
        int pos = value.indexOf(',');
        if (pos == -1) {
            throw new SerializationException(DOMMessagesService.Instance.get().invalidColorValue(convertedValue));
        }
        int one = intValue(value.substring(start, pos), convertedValue);
        start = pos + 1;

        pos = value.indexOf(',', start);
        if (pos == -1) {
            throw new SerializationException(DOMMessagesService.Instance.get().invalidColorValue(convertedValue));
        }
        int two = intValue(value.substring(start, pos), convertedValue);
        start = pos + 1;

        int three = 0;
        if (!rgb) {
            pos = value.indexOf(',', start);
            if (pos == -1) {
                throw new SerializationException(DOMMessagesService.Instance.get().invalidColorValue(convertedValue));
            }
            three = intValue(value.substring(start, pos), convertedValue);
            start = pos + 1;
        }

        // Stays opaque unless an alpha segment follows the last component and is accepted below.
        int four, alpha = Color.ALPHA_OPAQUE;

        pos = value.indexOf(',', start);
        if (pos == -1) {
            if (value.charAt(value.length() - 1) != ')') {
                throw new SerializationException(DOMMessagesService.Instance.get().invalidColorValue(convertedValue));
            }
            four = intValue(value.substring(start, value.length() - 1), convertedValue);
        }
        else {
            four = intValue(value.substring(start, pos), convertedValue);
            start = pos + 1;
            if (value.charAt(value.length() - 1) != ')') {
                throw new SerializationException(DOMMessagesService.Instance.get().invalidColorValue(convertedValue));
            }
            int decodedAlpha = intValue(value.substring(start, value.length() - 1), convertedValue);
            // With the default converter, rgb(10,20,30,128) reads back as opaque, while
            // rgb(10,20,30,0) keeps alpha 0.
            if (mUseAlpha || decodedAlpha == Color.ALPHA_TRANSPARENT) {
                alpha = decodedAlpha;
            }
        }
        return rgb ? Color.fromRGBAInternal(one, two, four, alpha) : Color.fromCMYKInternal(one, two, three, four, alpha);
    }
}
