/*
 * Extends the node wrapper with the two edits allowed on repeatable entries: copying the current
 * instance as a new sibling and removing this instance. Both run through the shared undo/redo
 * operations object. When a parent exists, each then clears the parent's cached child list, so the
 * parent's next listing is rebuilt from its instance and shows the change.
 */
package de.dorrevia.mtext.workbench.metadata.api.impl;

import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.MetaDataTreeContentProvider;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.MetadataEditorUndoRedoOperations;
import de.dorrevia.mtext.workbench.metadata.api.IMultipleMetadataNode;
import de.dorrevia.mtext.workbench.metadata.api.MetadataException;
import de.dorrevia.mtext.workbench.metadata.api.NotAllowedException;

import org.eclipse.core.commands.ExecutionException;

public class MultipleMetadataNode extends MetadataNode implements IMultipleMetadataNode {


    public MultipleMetadataNode(MetadataNode parent, MetadataNodeInstance metadataNodeInstance, MetadataEditorUndoRedoOperations metadataEditorUndoRedoOperations) {
        super(parent, metadataNodeInstance, metadataEditorUndoRedoOperations);
    }


    @Override
    public IMultipleMetadataNode addNewInstance() throws MetadataException {
        // Passing its own instance makes createNewMultipleInstance clear the parent's child list
        // instead of this node's, when a parent exists.
        return createNewMultipleInstance(mMetadataNodeInstance);
    }

    @Override
    public boolean remove() throws NotAllowedException {
        de.dorrevia.mtext.format.datamapping.MetadataNode selectionMetaData = mMetadataNodeInstance.getMetadata();

        // Removal needs a multiple, non-system definition and an instance that is top level, or
        // else overridable and carrying a UUID.
        if (selectionMetaData == null || !selectionMetaData.isMultiple() || mMetadataNodeInstance == null || !(mMetadataNodeInstance.isTopLevel() || selectionMetaData.canBeOverWritten() && mMetadataNodeInstance.hasUUID()) || selectionMetaData.isSystemNode()) {
            throw new NotAllowedException("Metadata value cannot be modified.");
        }

        // Set before the operation runs, so it stays set when the removal returns false.
        mIsModified = true;

        MetaDataTreeContentProvider prov = new MetaDataTreeContentProvider();
        prov.setResourceType(mMetadataNodeInstance.getMetadata().getMetadataResourceType());
        prov.setInsertToDocResourceType(mMetadataNodeInstance.getMetadata().getMetadataInsertToDocResourceType());
        MetadataEditorUndoRedoOperations.RemoveNodeInstanceOperation setNodeInstanceValueOperation = mMetadataEditorUndoRedoOperations. new RemoveNodeInstanceOperation(mMetadataNodeInstance, null, prov);

        try {
            // A non-OK status returns false and leaves the parent's cache as it was; an
            // ExecutionException is rethrown unchecked.
            if (!setNodeInstanceValueOperation.execute(null, null).isOK()) {
                return false;
            }
            if (mParent != null) {
                // The parent's next child listing is then rebuilt from its instance after the
                // removal.
                mParent.clearChildren();
            }
        } catch (ExecutionException e) {
            throw new IllegalArgumentException("Error by setting value", e);
        }
        return true;
    }
}
