/*
 * Bundles several formatting exceptions into one of type UNKNOWN. The message and the localized
 * message are built from the list, and a document stack trace is passed on to every contained
 * exception.
 */
package de.dorrevia.mtext.editor.model;

import java.util.List;

public class MultipleFormatExceptions extends MTextFormatException  {
  private final List<MTextFormatException> mErrors;

  public List<MTextFormatException> getErrors() {
    return mErrors;
  }

  /**
   * The list is stored as given and returned by getErrors, not copied.
   */
  public MultipleFormatExceptions(List<MTextFormatException> errors) {
    super(MTextFormattingErrorType.UNKNOWN, buildMessage(errors), buildLocalizedMessage(errors));
    mErrors = errors;
  }
  /**
   * A null or empty list gives "No errors", and one error gives its own message. Several errors
   * are listed one per line under a header. Once the text passes 256 characters and more errors
   * remain, "... and more" is appended and the loop stops.
   */
  private static String buildMessage(List<MTextFormatException> errors) {
    if (errors == null || errors.isEmpty()) {
      return "No errors";
    }
    if (errors.size() == 1) {
      return errors.get(0).getMessage();
    }
    final StringBuilder result = new StringBuilder("Multiple formatting errors:");
    for (int i = 0; i < errors.size(); ++i) {
      final MTextFormatException e = errors.get(i);
      result.append("\n");
      result.append(e.getMessage());
      if (i < errors.size() - 1) {
        if (result.length() > 256) {
          result.append("\n... and more");
          break;
        }
      }
    }
    return result.toString();
  }
  /**
   * Same rules as buildMessage, using localized messages and the localized header and trailer
   * texts.
   */
  private static String buildLocalizedMessage(List<MTextFormatException> errors) {
    if (errors == null || errors.isEmpty()) {
      return "No errors";
    }
    if (errors.size() == 1) {
      return errors.get(0).getLocalizedMessage();
    }
    final StringBuilder result = new StringBuilder(Localizator.getMessage("MULTIPLE_FORMATTING_ERRORS"));
    for (int i = 0; i < errors.size(); ++i) {
      final MTextFormatException e = errors.get(i);
      result.append("\n");
      result.append(e.getLocalizedMessage());
      if (i < errors.size() - 1) {
        if (result.length() > 256) {
          result.append("\n");
          result.append(Localizator.getMessage("AND_MORE"));
          break;
        }
      }
    }
    return result.toString();
  }

  public MultipleFormatExceptions(String message, String localizedMessage, List<MTextFormatException> errors) {
    super(MTextFormattingErrorType.UNKNOWN, message, localizedMessage);
    mErrors = errors;
  }
  /**
   * Loops over the list, so it must not be null when this is called.
   */
  void setDocumentStackTrace(ResourceLocation[] stackTrace) {
    super.setDocumentStackTrace(stackTrace);
    for (MTextFormatException e : mErrors) {
      e.setDocumentStackTrace(stackTrace);
    }
  }
}
