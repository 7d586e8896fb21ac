/*
 * Signals that a query produced no data; the constructors without a message use the localized
 * "MESSAGE_NO_DATA" text.
 */
package de.dorrevia.mtext.editor.dbbrowser;

public class NoDataFoundException extends DBBrowserException
{
  private static final long serialVersionUID = -6588424952994191419L;

  public NoDataFoundException()
  {
    super(Resources.getLocalizedString("MESSAGE_NO_DATA"));
  }

  public NoDataFoundException(String message)
  {
    super(message);
  }

  public NoDataFoundException(Throwable cause)
  {
    super(Resources.getLocalizedString("MESSAGE_NO_DATA"), cause);
  }

  public NoDataFoundException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
