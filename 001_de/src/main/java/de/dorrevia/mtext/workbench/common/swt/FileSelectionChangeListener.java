package de.dorrevia.mtext.workbench.common.swt;

/**
 * Notified when the selection changes between a file and no file.
 */
public interface FileSelectionChangeListener
{
    /**
     * @param isFileSelected <code>false</code> if no file is selected.
     */
    void fileSelectionChanged(boolean isFileSelected);
}
