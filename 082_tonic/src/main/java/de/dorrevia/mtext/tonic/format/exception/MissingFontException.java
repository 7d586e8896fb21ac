package de.dorrevia.mtext.tonic.format.exception;

import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsKey;

/**
 * Exception indicating a missing font.
 * 
 *
 */
public class MissingFontException extends FormatterException {
  private static final long serialVersionUID = 1L;

  /**
   * Details of the missing font
   */
  private final FontMetricsKey mMissingFont;

  /**
   * Creates a new exception. The message of this exception can be retrieved by calling
   * {@link #getMessage()}.
   * 
   * @param missing font, this argument may not be {@code null}
   */
  public MissingFontException(FontMetricsKey missing) {
    // The message is built before the key is stored, so a null key already fails inside
    // formatMessage.
    super(formatMessage(missing));
    mMissingFont = missing;
  }

  // ---
  // --- Supporting methods
  // ---

  private static String formatMessage(FontMetricsKey missing) {
    // Builds the family name followed by the bold and italic texts, comma separated, as selected
    // by the style bitmask; the result is then wrapped into the missing-font message.
    StringBuilder fontTriplet = new StringBuilder(missing.getFamilyName());
    if ((missing.getStyle() & FontStyle.BOLD.mask()) != 0) {
      fontTriplet.append(", ");
      fontTriplet.append(FormatterMessagesService.Instance.get().bold());
    }
    if ((missing.getStyle() & FontStyle.ITALICS.mask()) != 0) {
      fontTriplet.append(", ");
      fontTriplet.append(FormatterMessagesService.Instance.get().italic());
    }

    return FormatterMessagesService.Instance.get().missingFont(fontTriplet.toString());
  }

  // ---
  // --- Getter and setter
  // ---

  public FontMetricsKey getMissingFont() {
    return mMissingFont;
  }

}
