package de.dorrevia.mtext.workbench.searchtree.modeltree;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.widgets.Tree;

/**
 * Receives the drops that {@link ModelTreeDND} accepted on the folder tree or the model table, and
 * answers its questions while a drag runs.
 */
public interface IModelTreeDNDResultListener {

    /**
     * A drop happened.
     *
     * @param targetTree the tree of the viewer dropped on
     * @param targetNode the node dropped on or beside; null on the empty part of the model table
     * @param event the drop event; its data is the dropped IResource[] or TreeItem[]
     * @param insertMode 1 into the target, 2 before it, 4 after it
     */
    void eventOccured(Tree targetTree, ModelTreeNode targetNode, DropTargetEvent event, int insertMode);

    /**
     * @return true if the file can be added to a folder's list
     */
    boolean isSupportedType(IFile file);

    /**
     * @return true if dropped resources can be added to the folder's list
     */
    boolean canDropResourcesTo(ModelTreeNode targetNode);
}
