package de.dorrevia.mtext.workbench.common.property;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * A dialog cell editor whose value can also be typed into a text field. Losing focus or pressing
 * Enter runs validateAndApply. That method stores valid text through doSetValue and reports an
 * error for invalid text. Subclasses supply the dialog itself.
 */
public abstract class EditableDialogCellEditor extends DeletableDialogCellEditor
{
   /** The text field showing the dialog's value. */
   protected Text mText;

   /**
    * Creates a new dialog cell editor with no control
    * @param parent the parent control
    */
   protected EditableDialogCellEditor( Composite parent )
   {
      super( parent );
   }

   /* (non-Javadoc)
    * @see de.dorrevia.mtext.workbench.common.property.DeletableDialogCellEditor#createContents(org.eclipse.swt.widgets.Composite)
    */
   protected Control createContents(Composite cell)
   {
      mText = new Text(cell, SWT.LEFT);
      mText.setFont(cell.getFont());
      mText.setBackground(cell.getBackground());
      mText.addFocusListener(new FocusAdapter()
      {
         public void focusLost(FocusEvent e)
         {
            validateAndApply();
         }
      });
      mText.addSelectionListener(new SelectionAdapter()
      {
         public void widgetDefaultSelected(SelectionEvent e)
         {
            validateAndApply();
         }
      });
      return mText;
   }

   private void validateAndApply()
   {
      // Validity is captured before the check so that valueChanged fires only when it actually
      // flips.
      boolean oldValidState = isValueValid();
      boolean newValidState = isCorrect(mText.getText());
      if (newValidState)
      {
         markDirty();
         doSetValue(mText.getText());
      }
      else
      {
         // The current error message serves as a MessageFormat pattern, with the rejected text as
         // its first argument.
         setErrorMessage(MessageFormat.format(getErrorMessage(), new Object[]
         {mText.getText().toString()}));
      }
      if (oldValidState != newValidState)
         valueChanged(oldValidState, newValidState);
      // The editor value is applied on every attempt, whether the text was valid or not.
      fireApplyEditorValue();
   }

   /* (non-Javadoc)
    * @see de.dorrevia.mtext.workbench.common.property.DeletableDialogCellEditor#updateContents(java.lang.Object)
    */
   protected void updateContents(Object value)
   {
      // There is nothing to update before createContents has run or after the field is disposed.
      if (mText == null || mText.isDisposed())
         return;

      String text = "";//$NON-NLS-1$
      if (value != null)
         text = value.toString();
      mText.setText(text);
   }

   /* (non-Javadoc)
    * @see de.dorrevia.mtext.workbench.common.property.DeletableDialogCellEditor#doSetFocus()
    */
   protected void doSetFocus()
   {
      mText.setFocus();
      // Selecting everything lets typing replace the whole value.
      mText.selectAll();
   }

   /**
    * Sets the value and shows it in the text field.
    */
   protected void doSetValue(Object value)
   {
      // A null value leaves the text field's content unchanged.
      super.doSetValue(value);
      if (value != null)
         mText.setText(value.toString());
   }
}
