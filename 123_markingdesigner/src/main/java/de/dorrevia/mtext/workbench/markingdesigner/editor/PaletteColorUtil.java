// written from its callers
package de.dorrevia.mtext.workbench.markingdesigner.editor;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.graphics.Color;

/**
 * Widget colours for painting palette-like figures (GEF 3.2 has no such helper).
 */
public final class PaletteColorUtil
{
    public static final Color WIDGET_BACKGROUND = ColorConstants.button;
    public static final Color WIDGET_NORMAL_SHADOW = ColorConstants.buttonDarker;
    public static final Color WIDGET_LIST_BACKGROUND = ColorConstants.listBackground;

    private PaletteColorUtil()
    {
    }
}
