/*
 * Shows a read-only string value in a foreground colour taken from the "foreground-color-name"
 * editor parameter. loadEditorParameters resolves the name to one of the SystemColor constants,
 * and repaintControls applies it to the base control. Black is used when the parameter is missing,
 * unknown or cleared by dispose.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.workbench.common.swt.SystemColor;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;

public class StaticHintNodeEditor extends StringNodeEditor
{
    protected final static Color FOREGROUND_DEFAULT_VALUE = SystemColor.BLACK;

    /** foreground color name parameter name */
    public static final String PARAM_NAME_FOREGROUND_COLORNAME = "foreground-color-name";

    /**
     * Resolved colour; it is null before the parameters are loaded and after dispose, and
     * repaintControls falls back to the default in both cases.
     */
    private Color mForeground;

    @Override
    protected boolean isReadOnly()
    {
        return true;
    }

    @Override
    protected void repaintControls()
    {
        if (mForeground == null)
        {
            mForeground = FOREGROUND_DEFAULT_VALUE;
        }
        // The control may not exist yet, in which case only the colour field is set.
        Control control = getBaseControl();
        if (control != null)
        {
            control.setForeground(mForeground);
        }
    }

    @Override
    public void dispose()
    {
        super.dispose();
        // Only the reference is dropped; the colour itself comes from SystemColor.
        mForeground = null;
    }

    @Override
    protected void loadEditorParameters()
    {
        super.loadEditorParameters();
        String colorName = getEditorParamValue(PARAM_NAME_FOREGROUND_COLORNAME, null);
        // Runs after the base parameters are loaded, so a missing parameter gives the default
        // colour.
        mForeground = getColorByName(colorName, FOREGROUND_DEFAULT_VALUE);
    }

    private Color getColorByName(String colorName, Color defaultColor)
    {
        if (colorName == null)
        {
            return defaultColor;
        }
        Color result = null;
        // Names are matched without regard to case; for example, "dark_red" becomes "DARK_RED" and
        // maps to SystemColor.DARK_RED, while "orange" matches nothing and falls back to the
        // default.
        colorName = colorName.toUpperCase();
        if (colorName.equals("BLACK"))
        {
            result = SystemColor.BLACK;
        }
        else if (colorName.equals("BLUE"))
        {
            result = SystemColor.BLUE;
        }
        else if (colorName.equals("CYAN"))
        {
            result = SystemColor.CYAN;
        }
        else if (colorName.equals("GRAY"))
        {
            result = SystemColor.GRAY;
        }
        else if (colorName.equals("GREEN"))
        {
            result = SystemColor.GREEN;
        }
        else if (colorName.equals("MAGENTA"))
        {
            result = SystemColor.MAGENTA;
        }
        else if (colorName.equals("RED"))
        {
            result = SystemColor.RED;
        }
        else if (colorName.equals("WHITE"))
        {
            result = SystemColor.WHITE;
        }
        else if (colorName.equals("YELLOW"))
        {
            result = SystemColor.YELLOW;
        }
        else if (colorName.equals("DARK_BLUE"))
        {
            result = SystemColor.DARK_BLUE;
        }
        else if (colorName.equals("DARK_CYAN"))
        {
            result = SystemColor.DARK_CYAN;
        }
        else if (colorName.equals("DARK_GRAY"))
        {
            result = SystemColor.DARK_GRAY;
        }
        else if (colorName.equals("DARK_GREEN"))
        {
            result = SystemColor.DARK_GREEN;
        }
        else if (colorName.equals("DARK_MAGENTA"))
        {
            result = SystemColor.DARK_MAGENTA;
        }
        else if (colorName.equals("DARK_RED"))
        {
            result = SystemColor.DARK_RED;
        }
        else if (colorName.equals("DARK_YELLOW"))
        {
            result = SystemColor.DARK_YELLOW;
        }
        else
        {
            // set default color only, if no color was found
            result = defaultColor;
        }
        return result;
    }
}
