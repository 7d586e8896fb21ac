/*
 * Lets a panel switch a content source between tree and flat display, set its filter and ask it to
 * refresh.
 */
package de.dorrevia.mtext.workbench.controlcenter.user.dialogs;

import org.eclipse.jface.viewers.IFilter;

public interface TreeBasedSource
{
    public boolean isShownAsTree();

    public void setShowAsTree(boolean showAsTree);
    
    public void setFilter(IFilter filter);
    
    public void refresh();
}
