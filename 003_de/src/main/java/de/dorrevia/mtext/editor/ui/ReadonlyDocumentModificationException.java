package de.dorrevia.mtext.editor.ui;

import java.text.MessageFormat;

public class ReadonlyDocumentModificationException extends
    ProcedureInterpretException
{
  /** Message format string fuer Fehlermeldung */
  private static final String ERROR_MESSAGE =
      "The command {0} cannot be performed in a readonly document.";

  /** Konstruktor fuer Exception */
  public ReadonlyDocumentModificationException()
  {
    // Without a name, "<cmd>" fills both messages.
    this("<cmd>");
  }

  /**
   * Konstruktor fuer Exception
   *
   * @param cmdName der auszufuehrende Kommandoname
   */
  public ReadonlyDocumentModificationException(String cmdName)
  {
    // The fixed English text and the UI message for the key both receive cmdName.
    super(MessageFormat.format(ERROR_MESSAGE,new String []{cmdName}),
        UI.getInstance().formatMessage(
            "ERROR_READONLY_DOCUMENT_MODIFICATION",cmdName));
  }
}
