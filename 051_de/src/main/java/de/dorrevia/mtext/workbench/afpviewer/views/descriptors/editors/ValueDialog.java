/*
 * Shows a string value in a dialog that only displays it: the text can't be edited, and the only
 * button closes the dialog. setValue must be called before open, because createText reads mValue
 * once while the dialog area is built; later calls only store the value. Subclasses change the
 * content by overriding createLayout and updateText.
 */
package de.dorrevia.mtext.workbench.afpviewer.views.descriptors.editors;

import de.dorrevia.mtext.workbench.afpviewer.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

class ValueDialog extends Dialog {

    /**
     * Fixed starting size in pixels, returned by getInitialSize whatever the content.
     */
    private static final Point DIALOG_SIZE = new Point(550, 350);

    protected String mValue;

    protected StyledText mText;

    /**
     * Read by the verify listener; it is true only while updateText writes.
     */
    protected boolean mTextChangeEnabled = false;

    protected ValueDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);

        newShell.setText(Messages.getString("AFPViewer.Metadata.ValueDialogTitle")); //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     * <p>
     * Make the dialog large enough to contain most values
     * 
     * @see #getInitialSize()
     */
    @Override
    protected Point getInitialSize() {
        return DIALOG_SIZE;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The single button uses the cancel id with a Close label, so closing with it reports
        // CANCEL as the return code.
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);

        return createLayout(container);
    }

    protected Control createLayout(Composite parent) {

        createText(parent);

        return parent;
    }

    protected GridData createText(Composite parent) {
        // SWT.WRAP breaks long values across lines.
        mText = new StyledText(parent, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        GridData gridData = GridDataFactory.fillDefaults().grab(true, true).create();

        mText.setLayoutData(gridData);
        updateText(mValue);

        // Vetoes every user edit unless mTextChangeEnabled is set.
        mText.addVerifyListener(new VerifyListener() {

            @Override
            public void verifyText(VerifyEvent event) {
                event.doit = mTextChangeEnabled;
            }
        });
        return gridData;
    }

    protected void updateText(String value) {
        if (value == null) {
            // A null value shows an empty, disabled text; a later non-null value enables it again.
            mText.setEnabled(false);
        }
        else if (!mText.isEnabled()) {
            mText.setEnabled(true);
        }
        // StyledText.setText passes through verify listeners, so the flag is raised for this one
        // write only.
        mTextChangeEnabled = true;
        mText.setText(value == null ? "" : value); //$NON-NLS-1$
        mTextChangeEnabled = false;
    }

    public void setValue(String value) {
        mValue = value;

    }

}
