package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.model.MTextFormatException;

import java.util.List;

/**
 * Streuartfehler, der bei Fernausdruck auftreten kann
 */
public class RemotePrintFailedException extends OperationFailedException
{
  /** Datenmember */
  private final List<MTextFormatException> mErrors;

  /**
   * Konstruktor fuer Klasse
   *
   * @param message
   * @param reason
   * @param errors
   */
  public RemotePrintFailedException(String message, Exception reason,
      List<MTextFormatException> errors)
  {
    // message and reason go unchanged to OperationFailedException.
    super(message, reason);
    // The list is kept by reference and may be null; getErrors hands back that same instance.
    mErrors = errors;
  }
  
  /**
   * Liefert Wert der Membervariablen <code>errors</code>
   *
   * @return Wert der Membervariablen <code>errors</code>
   */
  public List<MTextFormatException> getErrors()
  {
    return mErrors;
  }
}
