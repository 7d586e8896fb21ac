/*
 * Dialog with one scrolling multi-line text field, filled with the value given to the constructor.
 * When the dialog computes its result, the text is copied back into mValue, and getValue returns
 * it. Before that, getValue returns the initial value.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class TextDialog extends SelectionStatusDialog
{
    private Text mText;

    private String mValue;

    public TextDialog(Shell parent, String value)
    {
        super(parent);
        setTitle(Messages.getString("TextDialog.Title"));
        this.mValue = value;
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite composite = (Composite)super.createDialogArea(parent);

        mText = new Text(composite, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        layoutData.widthHint = 400;
        layoutData.heightHint = 400;
        mText.setLayoutData(layoutData);
        // A null initial value leaves the field empty.
        if (mValue != null)
        {
            mText.setText(mValue);
        }
        return composite;
    }

    /**
     * Reads the widget, so it must run while mText still exists.
     */
    protected void computeResult()
    {
        this.mValue = mText.getText();
    }

    public String getValue()
    {
        return mValue;
    }
}
