package de.dorrevia.mtext.tonic.workbench.contentdesigner.ui;

import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.AbstractDataNodeDialogObject;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.dialogs.PatternFilter;

/**
 * The pattern filter of the data node trees: a data node matches when its display name, the text
 * of the trees' name column, matches the pattern. Those trees give their labels through column
 * label providers, so the viewer's own label provider knows no such text. A parent stays visible
 * while one of its children matches.
 */
public class TreePatternFilter extends PatternFilter
{
    @Override
    protected boolean isLeafMatch(Viewer viewer, Object element)
    {
        if (element instanceof AbstractDataNodeDialogObject)
        {
            String displayName = ((AbstractDataNodeDialogObject) element).getDisplayName();
            return displayName != null && wordMatches(displayName);
        }
        return super.isLeafMatch(viewer, element);
    }
}
