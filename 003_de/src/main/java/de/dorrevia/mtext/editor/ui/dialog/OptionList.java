package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.util.options.ConfigurationOption;

import java.util.ArrayList;

/**
 * Node of an options tree holding options and subfolders. Positions from indexOf count the folders
 * first, then the options.
 */
class OptionList
{

    /**
     * Name of a panel class in the properties dialog.
     */
    private final String mPanelClass;

    /**
     * Name of an options list (folder name).
     */
    private final String mName;

    /**
     * List of configuration options.
     */
    private final ArrayList mOptionList = new ArrayList ();

    /**
     * Sorted list of option list (folder) objects.
     */
    private final ArrayList mFolders = new ArrayList ();

    /**
     * Provide a description text for this option list e.g. for showing it in the options dialog
     */
    private String mDescription;

    /**
     * Constructor.
     */
    OptionList (String name)
    {
        // No panel class is given, so getPanelClass returns null for lists built this way.
        this (name, null);
    }

    /**
     * Constructor.
     */
    OptionList (String name, String panelClass)
    {
        mName = name;
        mPanelClass = panelClass;
    }

    /**
     * Returns number of contained options.
     */
    int getOptionCount ()
    {
        return mOptionList.size ();
    }

    /**
     * Returns an option by index/number.
     */
    ConfigurationOption getOption (int index)
    {
        return (ConfigurationOption) mOptionList.get (index);
    }

    /**
     * Adds an option.
     */
    void addOption (ConfigurationOption option)
    {
        mOptionList.add (option);
    }

    /**
     * Returns the number of subfolders.
     */
    int getFolderCount ()
    {
        return mFolders.size ();
    }

    /**
     * Adds a subfolder.
     */
    void addFolder (OptionList folder)
    {
        mFolders.add (folder);
    }

    /**
     * Returns a subfolder object.
     */
    OptionList getFolder (int index)
    {
        return (OptionList) mFolders.get (index);
    }

    /**
     * Returns the position of a value. this is either a folder or a option.
     */
    int indexOf (Object value)
    {
        // Folders take positions 0 to getFolderCount() - 1 and options follow them. For example,
        // with 3 folders the option at list index 1 is reported as 4. A value found in neither
        // list gives -1.
        int result = mFolders.indexOf (value);
        if (result > -1) return result;

        result = mOptionList.indexOf (value);
        if (result > -1) return getFolderCount () + result;

        return -1;
    }

    /**
     * Returns the properties folder name.
     */
    public String toString ()
    {
        return mName;
    }

    String getPanelClass ()
    {
        return mPanelClass;
    }

    String getName ()
    {
        return mName;
    }

    String getDescription ()
    {
        return mDescription;
    }
    
    void setDescription(String description)
    {
        mDescription = description;
    }
}
