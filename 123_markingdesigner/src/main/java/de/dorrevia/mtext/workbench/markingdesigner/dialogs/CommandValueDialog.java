/*
 * Edits one command value (name, class name, encoding and value) in a status dialog whose status
 * and OK state follow the inputs. load copies an ICommandValueProvider into the fields,
 * createDialogArea builds the widgets from those fields, the listeners write edits back into them,
 * and save copies them out to a provider. The widgets are filled and the lock is applied when the
 * dialog area is created, so load has to run before the dialog is opened. For the numeric
 * encodings the value must parse as a signed 64-bit long in the matching radix; every other
 * encoding accepts any text.
 */
package de.dorrevia.mtext.workbench.markingdesigner.dialogs;

import de.dorrevia.moms.configuration.extension.stack.marking.model.Command.Encoding;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class CommandValueDialog extends SelectionStatusDialog
{

  /**
   * True when name, class name and type must not be edited. It is set by load from the provider's
   * lock or the editValueOnly flag, and it is read only while the widgets are built.
   */
  private boolean mIsLocked;
  private Text mNameText;
  private String mName = "";
  private Text mClassNameText;
  private String mClassName = "";
  private Combo mValueTypeCombo;
  private Encoding mValueType = Encoding.STRING;
  private Text mValueEditor;
  private String mValue = "";
  /**
   * While true, isValidValue accepts every value.
   */
  private boolean mLoading;
  private boolean mEditValueOnly;

  public CommandValueDialog(
      Shell parent, boolean editValueOnly)
  {
    super(parent);
    mEditValueOnly = editValueOnly;
  }

  @Override
  protected void computeResult()
  {

  }

  @Override
  protected Control createDialogArea(Composite parent)
  {
    Composite composite = (Composite) super.createDialogArea(parent);

    Composite main = new Composite(composite, SWT.NONE);
    main.setLayout(new GridLayout(2, false));
    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    layoutData.widthHint = 500;
    main.setLayoutData(layoutData);

    Label label = new Label(main, SWT.NULL);
    label.setText(Messages.getString("CommandValueDialog.Name"));
    mNameText = new Text(main, SWT.BORDER | SWT.SINGLE);
    mNameText.setText(mName);
    mNameText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
    // A locked field is shown disabled and gets no listener, so its field keeps the loaded value.
    mNameText.setEnabled(!mIsLocked);
    if (!mIsLocked)
    {
      mNameText.addModifyListener(new ModifyListener()
      {

        @Override
        public void modifyText(ModifyEvent e)
        {
          mName = mNameText.getText();
          updateOKStatus();
        }
      });
    }

    label = new Label(main, SWT.NULL);
    label.setText(Messages.getString("CommandValueDialog.ClassName"));
    mClassNameText = new Text(main, SWT.BORDER | SWT.SINGLE);
    mClassNameText.setText(mClassName);
    mClassNameText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
    mClassNameText.setEnabled(!mIsLocked);
    if (!mIsLocked)
    {
      mClassNameText.addModifyListener(new ModifyListener()
      {

        @Override
        public void modifyText(ModifyEvent e)
        {
          mClassName = mClassNameText.getText();
          updateOKStatus();
        }
      });
    }

    label = new Label(main, SWT.NULL);
    label.setText(Messages.getString("CommandValueDialog.ValueType"));
    mValueTypeCombo = new Combo(main, SWT.BORDER | SWT.READ_ONLY);
    mValueTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
    // Items are added in Encoding.values() order, so a combo index equals the enum ordinal; both
    // select and the selection listener rely on that.
    for (Encoding type : Encoding.values())
    {
      mValueTypeCombo.add(Messages.getString("Encoding." + type.name()));
    }
    mValueTypeCombo.select(mValueType.ordinal());
    mValueTypeCombo.setEnabled(!mIsLocked);
    if (!mIsLocked)
    {
      mValueTypeCombo.addSelectionListener(new SelectionAdapter()
      {

        @Override
        public void widgetSelected(SelectionEvent e)
        {
          mValueType = Encoding.values()[mValueTypeCombo.getSelectionIndex()];
          // A value that does not parse in the new radix is cleared. For example, "19" entered
          // under STR_DECIMAL is dropped on switching to STR_BINARY. The setText call also fires
          // the value editor's modify listener.
          if (!isValidValue(mValue, mValueType, true))
          {
            mValue = "";
            mValueEditor.setText(mValue);
          }
          updateOKStatus();

        }
      });
    }

    label = new Label(main, SWT.NULL);
    label.setText(Messages.getString("CommandValueDialog.Value"));
    // The value editor stays enabled even when the dialog is locked, so the value can always be
    // changed.
    mValueEditor = new Text(main, SWT.BORDER | SWT.SINGLE);
    mValueEditor.addModifyListener(new ModifyListener()
    {

      @Override
      public void modifyText(ModifyEvent e)
      {
        mValue = mValueEditor.getText();
        updateOKStatus();
      }

    });
    mValueEditor.addVerifyListener(new VerifyListener()
    {

      @Override
      public void verifyText(VerifyEvent e)
      {
        // Checks only the inserted fragment, not the whole resulting text. Empty fragments, such
        // as deletions, always pass; typing "2" under STR_BINARY is refused.
        e.doit = isValidValue(e.text, mValueType, true);
      }
    });

    mValueEditor.setText(mValue);
    layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
    layoutData.horizontalIndent = 0;
    layoutData.verticalIndent = 0;
    mValueEditor.setLayoutData(layoutData);

    return composite;
  }

  /**
   * OK is enabled only with a non-empty name, a non-empty class name and a value that is valid and
   * not empty. The invalid-value message appears only when a non-empty value fails to parse, so an
   * empty field gives an error status with a blank message.
   */
  protected void updateOKStatus()
  {
    IStatus status;
    if (mName.length() > 0 && mClassName.length() > 0 && isValidValue())
    {
      status = new Status(IStatus.OK, "org.eclipse.ui", IStatus.OK, "", null);
    }
    else
    {
      String message = "";
      if (!isValidValue() && !StringUtilities.isEmpty(mValue))
      {
        message = Messages.getString("CommandValueDialog.InvalidValue");
      }
      status = new Status(IStatus.ERROR, "org.eclipse.ui", IStatus.ERROR, message, null);
    }
    updateStatus(status);
  }

  private boolean isValidValue()
  {
    return isValidValue(mValue, mValueType, false);
  }

  /**
   * Parses with Long.parseLong in the encoding's radix and discards the result, so overflow also
   * fails: hex "7fffffffffffffff" passes and "8000000000000000" does not. canBeEmpty lets an empty
   * string pass before any parsing.
   */
  private boolean isValidValue(String value, Encoding valueType, boolean canBeEmpty)
  {
    if (mLoading)
    {
      return true;
    }
    if (canBeEmpty && StringUtilities.isEmpty(value))
    {
      return true;
    }
    try {
      switch (valueType) 
      {
      case STR_BINARY:
        Long.parseLong(value, 2);
        break;
      case STR_OCTAL:
        Long.parseLong(value, 8);
        break;
      case STR_DECIMAL:
        Long.parseLong(value);
        break;
      case STR_HEXADECIMAL:
        Long.parseLong(value, 16);
        break;
      // Any other encoding, STRING included, accepts any text.
      default:
      }
    }
    catch (NumberFormatException ex)
    {
      return false;
    }
    return true;
  }

  /**
   * A null provider is ignored. updateOKStatus runs in the finally block after mLoading is reset,
   * so the status reflects the loaded values.
   */
  public void load(ICommandValueProvider valueProvider)
  {
    if (valueProvider == null)
    {
      return;
    }
    mLoading = true;
    try
    {
      mName = valueProvider.getName();
      mClassName = valueProvider.getClassName();
      mValueType = valueProvider.getValueType();
      mValue = valueProvider.getValue();
      mIsLocked = valueProvider.isLocked() || mEditValueOnly;
    }
    finally
    {
      mLoading = false;
      updateOKStatus();
    }
  }

  /**
   * Writes the current field values, including those the user could not edit. A null provider is
   * ignored.
   */
  public void save(ICommandValueProvider valueProvider)
  {
    if (valueProvider == null)
    {
      return;
    }
    valueProvider.setName(mName);
    valueProvider.setClassName(mClassName);
    valueProvider.setType(mValueType);
    valueProvider.setValue(mValue);
  }

}
