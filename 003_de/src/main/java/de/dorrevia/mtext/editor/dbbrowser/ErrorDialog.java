package de.dorrevia.mtext.editor.dbbrowser;

import java.awt.Window;

import javax.swing.JOptionPane;

/**
 * Tells the user that the browser failed; the details are in the log.
 */
public class ErrorDialog
{
  private ErrorDialog()
  {
  }

  /**
   * Shows a modal error message over the given parent, which may be null.
   */
  public static void showErrorDialog(Window parent, Exception exception)
  {
    String message = Resources.getLocalizedString(Resources.ERROR_DIALOG_CAPTION);
    if (exception != null && exception.getLocalizedMessage() != null)
    {
      message = message + "\n" + exception.getLocalizedMessage();
    }
    JOptionPane.showMessageDialog(parent, message, Resources.getLocalizedString(Resources.ERROR_DIALOG_TITLE),
      JOptionPane.ERROR_MESSAGE);
  }
}
