/*
 * Keeps two user settings of the bullet settings dialog as boolean options: whether the font
 * button with its preview is shown and whether the color settings are shown. The package-private
 * constructor registers both, and createCopy clones them through the base class copy constructor.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.ui.AbstractEditorOptions;

/**
 * Option object storing user settings for the bullet settings dialog.
 */
public class BulletSettingsDialogOptions extends AbstractEditorOptions
{

    public static final String SUBSTORAGE_NAME = "bulletsettingsdialog";
    public static final String OPTION_SHOW_FONT = "ShowFont";
    public static final String OPTION_SHOW_COLOR = "ShowColor";

    /**
     * Create the user options for the bullet settings dialog with default values.
     */
    BulletSettingsDialogOptions()
    {
        // Both default to true, so with no stored settings the dialog shows both the font and the
        // color parts.
        addBooleanOption(OPTION_SHOW_FONT, "(Boolean) Show bullet font button and preview", true);
        addBooleanOption(OPTION_SHOW_COLOR, "(Boolean) Show bullet color settings", true);
    }

    private BulletSettingsDialogOptions(BulletSettingsDialogOptions copyFrom)
    {
        super(copyFrom);
    }

    /**
     * Returns a separate object whose values come from the base class copy constructor via the
     * private constructor.
     */
    public BulletSettingsDialogOptions createCopy()
    {
        return new BulletSettingsDialogOptions(this);
    }

    public boolean isShowFont()
    {
        return getBooleanOption(OPTION_SHOW_FONT);
    }

    public void setShowFont(boolean value)
    {
        setBooleanOption(OPTION_SHOW_FONT, value);
    }

    public boolean isShowColor()
    {
        return getBooleanOption(OPTION_SHOW_COLOR);
    }

    public void setShowColor(boolean value)
    {
        setBooleanOption(OPTION_SHOW_COLOR, value);
    }

}
