/*
 * Defines a node of the viewer tree: its children, parent, icon name and a styled label built
 * through a LabelBuilder; both page number lookups return null unless overridden.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters;

import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;

import java.util.List;

import org.eclipse.jface.viewers.StyledString;

public interface TreeItem {
  public List<? extends TreeItem> getTreeChildren();
  public String getTreeIconName();
  public StyledString getTreeItemName(LabelBuilder builder);
  public boolean hasTreeChildren();
  public TreeItem getTreeParent();
  
  default Integer getNodesOwnPageNumber() {
    return null;
  }
  
  default Integer findNodesPageNumber() {
    return null;
  }
}
