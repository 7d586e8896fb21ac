/*
 * Holds the shared colours of the viewer and its toolbar controls as constants and cannot be
 * instantiated. The system colours are read from the default display when the class is first
 * loaded.
 */
package de.dorrevia.mtext.workbench.pclviewer.toolbar.items;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class PCLViewerColors {

    private PCLViewerColors() {
    }

    public static final Color VIEWER_BACKGROUND_COLOR = Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY);

    /**
     * Background that PageSelector and ZoomSelector use to mark input they cannot parse;
     * CONTROL_DEFAULT_COLOR restores it.
     */
    public static final Color CONTROL_ERROR_COLOR = new Color(249, 227, 228);
    public static final Color CONTROL_DEFAULT_COLOR = Display.getDefault().getSystemColor(
            SWT.COLOR_LIST_BACKGROUND);

    public static final Color DUMP_PJL = new Color(255, 46, 46);
    public static final Color DUMP_PCL = new Color(5, 77, 245);
    public static final Color DUMP_HPGL = new Color(34, 153, 2);
    public static final Color DUMP_UEL_TEXT = new Color(255, 0, 0);
    public static final Color DUMP_SEPARATOR = new Color(151, 153, 153);
}
