/*
 * A save-as dialog that can fill its file name field with a preset name. The name must be set
 * through setPredefinedFilename before the dialog creates its contents.
 */
package de.dorrevia.mtext.workbench.datamapping.ui.dialogs;

import de.dorrevia.mtext.workbench.common.swt.SWTUtils;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SaveAsDialog;

public class SaveDialog extends SaveAsDialog {
    private String mPredefinedFilename;
    
    /**
     * Constructs a save dialog for the given parent shell.
     */
    public SaveDialog(Shell parentShell) {
        super(parentShell);
    }

    /**
     * @return the predefinedFilename
     */
    public String getPredefinedFilename() {
        return mPredefinedFilename;
    }

    /**
     * @param predefinedFilename the predefinedFilename to set
     */
    public void setPredefinedFilename(String predefinedFilename) {
        // The value is read only in createContents, so setting it after the dialog is open has no
        // effect.
        mPredefinedFilename = predefinedFilename;
    }

    /**
     * @see org.eclipse.ui.dialogs.SaveAsDialog#createContents(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createContents(Composite parent) {
        // The parent's contents are built first so that the text fields exist. When no name is
        // set, the dialog's own default stays.
        Control result = super.createContents(parent);
        if (mPredefinedFilename != null) {
            Control[] controls = SWTUtils.findControls(parent, Text.class);
            // Writes the preset name into the second Text control that SWTUtils.findControls
            // returns under parent.
            Text text = (Text) controls[1];
            text.setText(mPredefinedFilename);
        }
        return result;
    }
}
