/*
 * Edits a resource bundle string in a dialog that embeds a ResourceBundleStringPropertyCellEditor
 * and exposes the result through getValue. The embedded editor's change callback copies each edit
 * into mValue and into the helper's default language value. Its error callback shows validation
 * messages and toggles the OK button. OK starts disabled after create, so a valid edit is needed
 * first; Enter confirms only a valid value and Escape cancels.
 */
package de.dorrevia.mtext.workbench.searchtree.model.property;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper;
import de.dorrevia.mtext.workbench.common.property.ResourceBundleStringPropertyCellEditor;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * String input dialog for an updatable resource bundle string.
 */
public class ResourceBundleStringInputDialog extends Dialog
{
  private DocumentName mDocumentName;
  private IResourceBundleStringEditorHelper mHelper;
  private ResourceBundleStringPropertyCellEditor mCellEditor;
  private String mValue;
  private String mTitle;
  private String mMessage;
  /**
   * May be null when the five-argument constructor is used.
   */
  private ICellEditorValidator mValidator;
  private Label mErrorLabel;

  public ResourceBundleStringInputDialog(Shell parentShell, String title, String message, DocumentName documentName,
      IResourceBundleStringEditorHelper helper, ICellEditorValidator validator)
  {
    super(parentShell);
    mDocumentName = documentName;
    mHelper = helper;
    // Adds resizing to the inherited shell style rather than replacing it.
    setShellStyle(getShellStyle() | SWT.RESIZE);
    mTitle = title;
    mMessage = message;
    mValidator = validator;
  }

  public ResourceBundleStringInputDialog(Shell parentShell, String title, String message, DocumentName documentName,
      IResourceBundleStringEditorHelper helper)
  {
    this(parentShell, title, message, documentName, helper, null);
  }

  @Override
  protected void configureShell(Shell shell)
  {
    super.configureShell(shell);

    if (mTitle != null)
      shell.setText(mTitle);
  }

  @Override
  protected Control createDialogArea(final Composite parent)
  {
    final Composite comp = (Composite) super.createDialogArea(parent);

    if (mMessage != null)
      new Label(comp, SWT.NONE).setText(mMessage);

    // The anonymous subclass ties the embedded editor's callbacks to this dialog's value, error
    // label and OK button.
    mCellEditor = new ResourceBundleStringPropertyCellEditor(comp, SWT.BORDER, mDocumentName, mHelper, true, mValidator)
    {

      // Left empty so the cell editor's deactivation does nothing while it is embedded in the
      // dialog.
      @Override
      public void deactivate()
      {
      }

      @Override
      protected void valueChanged(boolean oldValidState, boolean newValidState)
      {
        super.valueChanged(oldValidState, newValidState);
        Object value = mCellEditor.getValue();
        // A null editor value is stored as an empty string, so getValue returns null only when no
        // change has been reported.
        mValue = value == null ? "" : value.toString();
        mHelper.setDefaultLanguageValue(mCellEditor.getDisplayValue());
      }

      @Override
      protected void updateError(String message)
      {
        super.updateError(message);
        // An empty message counts as valid and enables OK; any other text disables it.
        mErrorLabel.setText(message);
        updateButtons(message.isEmpty());
      }
    };
    mErrorLabel = new Label(comp, SWT.NONE);
    mErrorLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    final Text text = mCellEditor.getTextControl();
    text.setBackground(SystemColor.WHITE);
    // Enter in the text field confirms only when the current value passes validation.
    text.addSelectionListener(SelectionListener.widgetDefaultSelectedAdapter((e) ->
        {
          if (mCellEditor.isValueValid())
            okPressed();
        }));
    text.addTraverseListener(e -> {
      if (e.detail == SWT.TRAVERSE_ESCAPE)
        cancelPressed();
    });

    return comp;
  }

  public String getValue()
  {
    return mValue;
  }

  private void updateButtons(boolean valid)
  {
    Button okButton = getButton(IDialogConstants.OK_ID);
    okButton.setEnabled(valid);
  }

  @Override
  public void create()
  {
    super.create();
    // OK stays disabled until updateError reports an empty message.
    getButton(IDialogConstants.OK_ID).setEnabled(false);
  }
}
