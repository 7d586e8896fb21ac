/*
 * Supplies breakpoint type categories for breakpoints and keeps one BreakpointTypeCategory per
 * breakpoint type name, so repeated requests share a single instance. getAdapter asks the platform
 * breakpoint manager for the type name and reuses a cached category. It builds and caches a new
 * category only for MTextLineBreakpoint instances.
 */
package de.dorrevia.mtext.workbench.debug.ui;

import de.dorrevia.mtext.workbench.debug.MTextDebugPlugin;
import de.dorrevia.mtext.workbench.debug.Messages;
import de.dorrevia.mtext.workbench.debug.model.MTextLineBreakpoint;

import java.util.HashMap;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.ui.BreakpointTypeCategory;
import org.eclipse.debug.ui.IBreakpointTypeCategory;

/**
 * An adapter factory for breakpoint type categories.
 */
public class BreakpointCategoryAdapterFactory implements IAdapterFactory
{
    /**
     * Keyed by the type name from the breakpoint manager; entries are only ever added, never
     * removed.
     */
    private final HashMap<String, BreakpointTypeCategory> mBreakpointCategories =
            new HashMap<String, BreakpointTypeCategory>();

    public Object getAdapter(Object adaptableObject, Class adapterType)
    {
        if (adapterType == IBreakpointTypeCategory.class && adaptableObject instanceof IBreakpoint) {
            IBreakpoint breakpoint = (IBreakpoint)adaptableObject;
            String type =
                    DebugPlugin.getDefault().getBreakpointManager().getTypeName(breakpoint);
            BreakpointTypeCategory category = mBreakpointCategories.get(type);
            // A breakpoint of another class gets a category only if its type name is already
            // cached; otherwise null is returned.
            if (category == null && breakpoint instanceof MTextLineBreakpoint) {
                category =
                        new BreakpointTypeCategory(type, MTextDebugPlugin.getDefault()
                                .getImageDescriptor(
                                        Messages.getString("BreakpointCategoryAdapterFactory.LINE_BREAKPOINT_ICON"))); //$NON-NLS-1$
                mBreakpointCategories.put(type, category);
            }
            return category;
        }
        // Any other adapter type, or an object that is not a breakpoint, gets null.
        return null;
    }

    public Class[] getAdapterList()
    {
        return new Class[] { IBreakpointTypeCategory.class };
    }
}
