/*
 * Modal dialog for choosing an edit field's kind (text or numeric) and its flags (read only,
 * password, hidden, always modified, output format), packed into an ImgEditFieldAttributes. The
 * caller passes the current value through setAttributes before open. createDialogArea builds the
 * widgets and then copies that value into them. okPressed reads the widgets back into a new
 * object, which getAttributes returns. The output format box is enabled only while read only is
 * checked, and memo or date property sources get the numeric, always-modified and password
 * controls disabled.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.editor.model.ImgEditFieldAttributes;
import de.dorrevia.mtext.workbench.common.util.DialogUtils;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog used for choosing the edit field attributes
 *
 */
public class EditFieldAttributesDialog extends Dialog
{
    /**
     * Input value before open, replaced by a new object only on OK; on cancel it stays as given,
     * and null leaves every control at its default.
     */
    private ImgEditFieldAttributes mAttributes;

    // Radiobuttons
    private Button radioButtonText = null;
	private Button radioButtonNumeric = null;

    private Button checkBoxRO = null; // Read Only
    private Button checkBoxPSW = null; // Password
    private Button checkBoxHidden = null; // Invisible
    private Button checkBoxAlwaysMod = null; // Always modified
    /**
     * Only its runtime type is used, to decide which controls are disabled.
     */
    private AbstractModelObjectPropertySource mPropertySource;
    private Button checkBoxOutputFormat;

    protected EditFieldAttributesDialog(Shell shell, AbstractModelObjectPropertySource propertySource)
    {
        super(shell);
    	setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        mPropertySource = propertySource;
    }

    protected Point getInitialSize()
    {
        return DialogUtils.computeDefaultSize(getShell(), new Point(350, 220));
    }

    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        newShell.setText(Messages.getString("EditFieldAttributesDialog.TITLE")); //$NON-NLS-1$
    }

    protected Control createDialogArea(Composite parent)
    {
        Composite composite = (Composite) super.createDialogArea(parent);
        
    	FillLayout fillLayout = new FillLayout();
    	fillLayout.marginWidth = 10;
    	fillLayout.marginHeight = 10;
        
        composite.setLayout(fillLayout);
        createCompoments(composite);
        // Must follow createCompoments, because it writes into the widgets created there.
        initializeComponentValues();
        return composite;
    }

    private void initializeComponentValues()
    {
        // With no attributes set, the controls keep their defaults, and only the output format
        // enablement is computed here.
        if (mAttributes == null)
        {
            performOutputFormatEnablement();
            return;
        }

        // Exactly one radio ends up selected: isNumeric true selects Numeric and clears Text,
        // false does the reverse.
        radioButtonNumeric.setSelection(mAttributes.isNumeric());
        radioButtonText.setSelection(!mAttributes.isNumeric());

        checkBoxHidden.setSelection(mAttributes.isInvisible());
        checkBoxPSW.setSelection(mAttributes.isPassword());
        checkBoxAlwaysMod.setSelection(mAttributes.isModified());
        checkBoxRO.setSelection(mAttributes.isReadOnly());
        checkBoxOutputFormat.setSelection(mAttributes.isOutputFormat());
        // Needed after setting read only, because a programmatic setSelection fires no selection
        // event, so the listener on checkBoxRO does not run here.
        performOutputFormatEnablement();
    }

    private void createCompoments(Composite comp)
    {
        GridData gridData5 = new GridData();
        gridData5.grabExcessHorizontalSpace = true;
        GridData gridData4 = new GridData();
        gridData4.grabExcessHorizontalSpace = true;
        GridData gridData3 = new GridData();
        gridData3.horizontalAlignment = GridData.BEGINNING;
        gridData3.grabExcessHorizontalSpace = true;
        gridData3.verticalAlignment = GridData.BEGINNING;
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        GridData gridData = new GridData();
        gridData.horizontalAlignment = GridData.BEGINNING;
        gridData.verticalAlignment = GridData.BEGINNING;
        GridData gridData2 = new GridData();
        gridData2.verticalAlignment = GridData.BEGINNING;
        gridData2.grabExcessVerticalSpace = true;
        gridData2.grabExcessHorizontalSpace = true;
        gridData2.horizontalAlignment = GridData.BEGINNING;
        // With the Numeric radio spanning six rows of the two-column grid, the later check boxes
        // stack in the right column. Row 1 holds Text and Always modified, row 2 holds Numeric and
        // Read only, then Password, Hidden and Output format (two rows) follow below.
        gridData2.verticalSpan = 6;
        GridData gridData6 = new GridData();
        gridData6.verticalSpan = 2;
        gridData6.grabExcessVerticalSpace = true;
        gridData2.grabExcessVerticalSpace = true;
        gridData6.horizontalAlignment = GridData.BEGINNING;
        gridData6.verticalAlignment = GridData.BEGINNING;

        Composite composite = new Composite(comp, SWT.BORDER);
        composite.setLayout(gridLayout);

        // Both radios share one composite, so SWT keeps them mutually exclusive.
        radioButtonText = new Button(composite, SWT.RADIO);
        radioButtonText.setText(Messages.getString("EditFieldAttributesDialog.TEXT_FIELD")); //$NON-NLS-1$

        // For memo or date sources these controls are disabled, but a selection copied from
        // existing attributes is still shown and is read back on OK.
        boolean isMemoOrDate = mPropertySource instanceof MemoPropertySource || mPropertySource instanceof DateEditFieldPropertySource;
        
        checkBoxAlwaysMod = new Button(composite, SWT.CHECK);
        checkBoxAlwaysMod.setText(Messages.getString("EditFieldAttributesDialog.ALWAYS_MODIFIED")); //$NON-NLS-1$
        checkBoxAlwaysMod.setLayoutData(gridData4);
        checkBoxAlwaysMod.setEnabled(!isMemoOrDate);

        radioButtonNumeric = new Button(composite, SWT.RADIO);
        radioButtonNumeric.setText(Messages.getString("EditFieldAttributesDialog.NUMERIC")); //$NON-NLS-1$
        radioButtonNumeric.setLayoutData(gridData2);
        radioButtonNumeric.setEnabled(!isMemoOrDate);

        checkBoxRO = new Button(composite, SWT.CHECK);
        checkBoxRO.setText(Messages.getString("EditFieldAttributesDialog.READONLY")); //$NON-NLS-1$
        checkBoxRO.setLayoutData(gridData3);
        // Keeps output format enablement in step with the read only box as the user toggles it.
        checkBoxRO.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                performOutputFormatEnablement();
            }
        });

        checkBoxPSW = new Button(composite, SWT.CHECK);
        checkBoxPSW.setText(Messages.getString("EditFieldAttributesDialog.PASSWORD")); //$NON-NLS-1$
        checkBoxPSW.setLayoutData(gridData5);
        checkBoxPSW.setEnabled(!isMemoOrDate);

        checkBoxHidden = new Button(composite, SWT.CHECK);
        checkBoxHidden.setText(Messages.getString("EditFieldAttributesDialog.HIDDEN")); //$NON-NLS-1$
        checkBoxHidden.setLayoutData(gridData);

        checkBoxOutputFormat = new Button(composite, SWT.CHECK);
        checkBoxOutputFormat.setText(Messages.getString("EditFieldAttributesDialog.OUTPUT_FORMAT")); //$NON-NLS-1$
        checkBoxOutputFormat.setLayoutData(gridData6);
    }

    private void performOutputFormatEnablement()
    {
        checkBoxOutputFormat.setEnabled(checkBoxRO.getSelection());
    }

    protected void okPressed()
    {
        boolean outputFormat = checkBoxOutputFormat.getSelection();
        
        // A disabled box counts as false even if it still shows a check. For example, loaded
        // attributes with output format set, after the user clears read only, are saved with
        // output format false.
        if (!checkBoxOutputFormat.isEnabled())
        {
            outputFormat = false;
        }
        
        // The arguments go in this order: read only, password, numeric, always modified, hidden,
        // output format.
        mAttributes = new ImgEditFieldAttributes(checkBoxRO.getSelection(), checkBoxPSW.getSelection(),
                radioButtonNumeric.getSelection(), checkBoxAlwaysMod.getSelection(), checkBoxHidden.getSelection(),
                outputFormat);

        // Reading the widgets must come first, because the superclass sets the OK return code and
        // closes the dialog.
        super.okPressed();
    }

	/**
	 * Returns the value from setAttributes, or the new object after OK.
	 */
	public ImgEditFieldAttributes getAttributes()
	{
		return mAttributes;
	}

	public void setAttributes(ImgEditFieldAttributes attrinbutes)
	{
		this.mAttributes = attrinbutes;
	}
}
