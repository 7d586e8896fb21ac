package de.dorrevia.mtext.editor.ui.dialog;

import java.util.List;

/**
 * Editor functions and shortcuts overview dialog.
 *
 */
public interface ICuaInfoDialog extends IModalDialog {

    /**
     * Provide data for table to fill.
     * @param data Overview data.
     */
    void setData(List data);
}
