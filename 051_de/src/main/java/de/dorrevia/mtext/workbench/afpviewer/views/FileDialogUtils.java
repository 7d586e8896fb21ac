package de.dorrevia.mtext.workbench.afpviewer.views;

import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.Messages;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * A utility class to show and use a file dialog and to report errors that occur while saving.
 */
public class FileDialogUtils
{
  private FileDialogUtils() { }

  /**
   * Shows a {@link FileDialog} and shows one hint to the user if the destination already exists.
   * In this case it a confirmation be given by the user to use this file (overwrite).
   *
   * @param dialog the file dialog to show and use, must not be null
   * @return the file that must be used; the {@code null} on cancelation or
   * 'do not overwrite' (user rejected the hint about an existing file).
   */
  public static File showFileDialogIncludingOverwrite(Shell shell, FileDialog dialog)
  {
    // open() returns null when the user cancels. A blank path is treated the same way, so both
    // cases return null.
    String path = dialog.open();
    if (path == null || path.trim().isEmpty())
    {
      return null;
    }
    else
    {
      File file = new File(path);
      // The confirmation appears only when the file already exists. Answering no or closing it
      // returns null, so nothing is overwritten.
      if (file.exists() &&
          !MessageDialog.openConfirm(shell,
              Messages.getString("AFPViewer.SaveDialog.OverwriteExistingFileTitle"),
              Messages.format("AFPViewer.SaveDialog.OverwriteExistingFile",
                  file.getName())))
      {
        return null;
      }

      return file;
    }
  }

  /**
   * Shows a standard error dialog for exportation.
   *
   * @param clazz the class that was responsible for exportation
   * @param shell the parent shell
   * @param file  the name of the exported file
   * @param e     the exception that occured
   */
  public static void handleSaveError(Class<?> clazz, Shell shell, File file, Exception e)
  {
    // Without a file, the dialog message is the title itself. The detail text always comes from
    // the exception message, which is logged with its stack trace first.
    String title = Messages.getString("AFPViewer.FileSaveErrorDialogTitle");

    // show this error to the plug-in console
    AFPViewerPlugin.logError(clazz, e.getMessage(), e);

    // show the error box
    ErrorDialog.openError(shell,
        title, file != null ?
            Messages.format("AFPViewer.FileSaveErrorDialog", file.getAbsolutePath()) :
            title,
        new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.afpviewer", e.getMessage()));
  }

  /**
   * Shows a standard error dialog for exportation.
   *
   * @param clazz the class that was responsible for exportation
   * @param shell the parent shell
   * @param file  the name of the exported file
   * @param message the message to show
   */
  public static void handleSaveError(Class<?> clazz, Shell shell, File file, String message)
  {
    // Same layout as the exception variant, but the given message is both logged and shown as
    // detail, with no stack trace.
    String title = Messages.getString("AFPViewer.FileSaveErrorDialogTitle");

    // show this error to the plug-in console
    AFPViewerPlugin.logError(clazz, message);

    // show the error box
    ErrorDialog.openError(shell,
        title, file != null ?
            Messages.format("AFPViewer.FileSaveErrorDialog", file.getAbsolutePath()) :
            title,
        new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.afpviewer", message));
  }

}
