package de.dorrevia.mtext.workbench.common.dialogs;

import org.eclipse.core.runtime.IStatus;

/**
 * Interface to mark the container of the user configurations in order to send
 * notifications.
 */

public interface IConfigView
{
    /**
     * Sets the dirty status of that config view
     * 
     * Example: at least one sub-tabfolder is dirty
     * 
     * @param dirty
     *            status
     */
    public void setDirty(boolean dirty);

    /**
     * Sets the status of that config view
     * 
     * Example: at least one sub-tabfolder has an error
     * 
     * @param status
     */
    public void setStatus(IStatus status);

    /**
     * Refactor the user configuration with the old name to the new name.
     * 
     * @param oldName
     *            the old name of the user configuration
     * @param newName
     *            the new name of the user configuration.
     */
    public void refactorUserConfig(String oldName, String newName);

    /**
     * Refactor the user configuration with the old name to the new name and
     * checks if a prefix should be added in case the names are the same.
     * 
     * @param oldName
     *            the old name of the user configuration
     * @param newName
     *            the new name of the user configuration.
     * @param prefix
     *            the prefix to be added
     */
    public void refactorUserConfig(String oldName, String newName, String prefix);

    /**
     * Checks if the current view contains an active tab item. (ie model format
     * vs dataprovider)
     * 
     * @return <code>true</code> if the config view contains an tab item.
     *         Otherwise <code>false</code>
     */
    public boolean isActive();
}
