/*
 * Asks the user whether versioning should be on and, while it is off, whether old versions should
 * be removed. The caller sets the description and the starting versioning state before opening.
 * The dialog shows them in a label, a read-only combo and a checkbox. Listeners copy each change
 * into fields that the caller reads back after the dialog closes.
 */
package de.dorrevia.mtext.workbench.controlcenter.dialog;

import de.dorrevia.mtext.workbench.controlcenter.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ChangeVersioningDialog extends Dialog
{
    private boolean mVersioning;
    private boolean mRemoveOldVersions;
    /**
     * Read when the dialog area is built, so setDescription must be called before the dialog
     * opens.
     */
    private String mDescription;

    public ChangeVersioningDialog(Shell parentShell)
    {
        super(parentShell);
    }

    public ChangeVersioningDialog(IShellProvider parentShell)
    {
        super(parentShell);
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite result = (Composite)super.createDialogArea(parent);
        getShell().setText(Messages.getString("ChangeVersioningDialog.Title"));
        Label description = new Label(result, SWT.NONE);
        description.setText(this.mDescription);

        Combo comboVersioning = new Combo(result, SWT.READ_ONLY);
        comboVersioning.setItems(new String[] {
            Messages.getString("ChangeVersioningDialog.NoVersioningValue"),
		        Messages.getString("ChangeVersioningDialog.VersioningValue") });
        // Index 0 is the no-versioning item and index 1 the versioning item; the selection
        // listener below relies on the same mapping.
        comboVersioning.select(this.mVersioning?1:0);
        final Button chkRemoveOld = new Button(result, SWT.CHECK);
        chkRemoveOld.setText(Messages.getString("ChangeVersioningDialog.RemoveOldCaption"));
        // Removing old versions is offered only while versioning is off.
        chkRemoveOld.setEnabled(!this.mVersioning);

        comboVersioning.addSelectionListener(new SelectionListener()
        {

            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
                // A default selection is handled exactly like a normal selection.
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Choosing index 1 turns versioning on and disables the checkbox; the checkbox's
                // last value stays in mRemoveOldVersions.
                mVersioning = ((Combo)e.widget).getSelectionIndex() == 1;
                chkRemoveOld.setEnabled(!mVersioning);
            }
        });
        chkRemoveOld.addSelectionListener(new SelectionListener()
        {

            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Starts false because the checkbox is created unchecked, then follows each
                // toggle.
                mRemoveOldVersions = ((Button)e.widget).getSelection();
            }
        });
        
        return result;
    }

    public boolean isVersioning()
    {
        return this.mVersioning;
    }

    public boolean isRemoveOldVersions()
    {
        return this.mRemoveOldVersions;
    }

    public void setVersioning(boolean versioning)
    {
        this.mVersioning = versioning;
    }

    public void setDescription(String text)
    {
        this.mDescription = text;
    }
}
