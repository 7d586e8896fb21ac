package de.dorrevia.mtext.workbench.searchtree.modeltree;

import org.eclipse.jface.viewers.ICellModifier;

/**
 * Cell modifier of the folder column, whose editing can be switched on and off.
 */
public interface IFolderCellModifier extends ICellModifier {

    void setModifiable(boolean modifiable);
}
