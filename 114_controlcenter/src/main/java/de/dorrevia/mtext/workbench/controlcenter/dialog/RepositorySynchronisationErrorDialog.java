/*
 * An error dialog whose details area lists the given stack trace lines. A Copy context menu on
 * that list puts the exception class and all the lines on the clipboard as text. The details
 * button is offered whatever the status holds. One Clipboard is created on each copy, and the
 * previous one is disposed on the next copy or on close.
 */
package de.dorrevia.mtext.workbench.controlcenter.dialog;

import de.dorrevia.mtext.workbench.controlcenter.Messages;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * Zeigt den gesamten Stacktrace des Fehlers in einer Dropdown-Liste an, der sich in die Zwischenablage kopieren lässt.
 * 
 */

public class RepositorySynchronisationErrorDialog
   extends ErrorDialog
{
   /**
    * One list item per line, shown in the details list and joined for copying.
    */
   private List<String> mStackTrace;
   /**
    * Created anew on each copy and disposed before the next one and in close.
    */
   private Clipboard    clipboard;
   private org.eclipse.swt.widgets.List mDropDownList;
   private String mExceptionClass;

   public RepositorySynchronisationErrorDialog(Shell shell,
                                               String exceptionClass,
                                               String msg,
                                               List<String> stackTrace, Status status)
   {
      super(shell, Messages.getString("RepositorySynchronisationErrorDialog.DIALOG_TITLE"), //$NON-NLS-1$
         msg, status, IStatus.ERROR);
      this.mStackTrace = stackTrace;
      this.mExceptionClass = exceptionClass;
   }

   /**
    * Always offer the details button.
    */
   @Override
   protected boolean shouldShowDetailsButton()
   {
      return true;

   }

   private void copyToClipboard2()
   {
      // The clipboard from an earlier copy is released before a new one is made.
      if (this.clipboard != null)
      {
         this.clipboard.dispose();
      }
      this.clipboard = new Clipboard(this.mDropDownList.getDisplay());
      // Example: exception class "X" with lines "a" and "b" gives "X: a\nb\n", so the first line
      // follows the class name on the same line.
      String result = this.mExceptionClass + ": ";
      for (String line : this.mStackTrace)
      {
         result += String.format("%s\n", line);
      }
      this.clipboard.setContents(new Object[] { result },
         new Transfer[] { TextTransfer.getInstance() });
   }

   /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.jface.dialogs.ErrorDialog#createDropDownList(org.eclipse.swt.widgets.Composite)
    */

   @Override
   protected org.eclipse.swt.widgets.List createDropDownList(Composite parent)
   {
      this.mDropDownList = super.createDropDownList(parent);
      // Replaces whatever items the superclass put in the list with the stack trace lines.
      this.mDropDownList.setItems(this.mStackTrace.toArray(new String[0]));
      Menu copyMenu = new Menu(this.mDropDownList);
      MenuItem copyItem = new MenuItem(copyMenu, SWT.NONE);
      // Both normal and default selection of the menu item copy the same text.
      copyItem.addSelectionListener(new SelectionListener()
      {

         public void widgetSelected(SelectionEvent e)
         {
            copyToClipboard2();
         }

         public void widgetDefaultSelected(SelectionEvent e)
         {
            copyToClipboard2();
         }
      });
      copyItem.setText("&Copy");
      this.mDropDownList.setMenu(copyMenu);
      return this.mDropDownList;
   }

   @Override
   public boolean close()
   {
      if (this.clipboard != null)
      {
         this.clipboard.dispose();
      }
      return super.close();
   }
}
