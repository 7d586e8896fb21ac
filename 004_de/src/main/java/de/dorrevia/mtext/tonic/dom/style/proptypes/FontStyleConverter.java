/*
 * Turns a FontStyleValue bit mask into text and back for serialization. convert writes the set
 * styles as lowercase enum names joined by commas, in FontStyle declaration order. deconvert
 * accepts a constant reference, an empty string, such a name list, or a plain decimal mask. Input
 * that cannot be parsed ends in a SerializationException carrying a localized message that lists
 * the allowed style names.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.FontStyleValueConstantValue;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class FontStyleConverter implements Converter<FontStyleValue> {
  // [ Font style ] [ no-style | ( style1 [,style2..] ) ]
  @Override
  public String convert(FontStyleValue styles) throws SerializationException {
    // This check comes before the null test; instanceof is false for null, so a null value falls
    // through to the empty-string case below.
    if (styles instanceof Constants.ConverterBasedSupportsConstants) {
      // Constants provide their converter output through toString().
      return styles.toString();
    }

    if (styles == null || styles.getStyle() == 0) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    for (FontStyle style : FontStyle.values()) {
      if (styles.hasStyle(style)) {
        sb.append(style.name().toLowerCase());
        sb.append(',');
      }
    }

    // The buffer stays empty when the set bits match no FontStyle mask, so the trailing-comma cut
    // is guarded.
    if (sb.length() > 0) {
      sb.deleteCharAt(sb.length() - 1); // cut off last comma
    }

    return sb.toString();
  }

  @Override
  public FontStyleValue deconvert(String convertedValue) throws SerializationException {
    FontStyleValue result;

    String constantName = Constants.parseConstantName(convertedValue);

    if (constantName != null) {
      result = new FontStyleValueConstantValue(constantName);
    } else if (convertedValue == null || convertedValue.length() < 1) {
      result = new FontStyleValue(0);
    } else {
      // The first character picks the form: a digit means a numeric mask such as "3", anything
      // else a name list such as "superscript,subscript".
      char ch = convertedValue.charAt(0);
      if (!Character.isDigit(ch)) {
        // Names are split on bare commas and not trimmed, so a space after a comma makes valueOf
        // fail for the next name.
        String[] values = convertedValue.split(",");
        FontStyle[] fontStyles = new FontStyle[values.length];
        for (int i = 0; i < values.length; i++) {
          try {
            fontStyles[i] = FontStyle.valueOf(values[i].toUpperCase());
          } catch (IllegalArgumentException e) {
            throw new SerializationException(conversionErrorMessage(convertedValue));
          }
        }
        result = new FontStyleValue(fontStyles);
      } else {
        try {
          result = new FontStyleValue(Integer.valueOf(convertedValue));
        } catch (IllegalArgumentException e) {
          throw new SerializationException(conversionErrorMessage(convertedValue));
        }
      }
    }
    return result;
  }

  private String conversionErrorMessage(String convertedValue) {
    DOMMessagesService messages = DOMMessagesService.Instance.get();
    return messages.invalidEnumListPropertyValue(convertedValue, messages.propertyFontStyle(),
            I18NUtil.enumNames(FontStyle.values()));
  }
}
