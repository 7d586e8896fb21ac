package org.eclipse.gef.internal.ui.palette;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.graphics.Color;

/**
 * Stand-in for GEF's palette colour helper (newer than the served 3.2), written from its callers:
 * the widget colours the marking designer paints its palette-like figures with. The merge step of
 * stubs/gef adds this class to the gef bundle.
 */
public final class PaletteColorUtil {

    public static final Color WIDGET_BACKGROUND = ColorConstants.button;

    public static final Color WIDGET_NORMAL_SHADOW = ColorConstants.buttonDarker;

    public static final Color WIDGET_LIST_BACKGROUND = ColorConstants.listBackground;

    private PaletteColorUtil() {
    }
}
