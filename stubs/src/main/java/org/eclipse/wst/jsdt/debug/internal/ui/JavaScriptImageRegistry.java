/*
 * Stand-in for the JSDT debugger UI's image registry (org.eclipse.wst.jsdt.debug.ui, not served by
 * any Maven registry). The data mapping plug-in asks it only for the breakpoint image, which the
 * platform's debug UI holds as well.
 */
package org.eclipse.wst.jsdt.debug.internal.ui;

import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.swt.graphics.Image;

public class JavaScriptImageRegistry
{
    public static Image getSharedImage(String key)
    {
        return "IMG_BRKP".equals(key) ? DebugUITools.getImage(IDebugUIConstants.IMG_OBJS_BREAKPOINT) : null;
    }
}
