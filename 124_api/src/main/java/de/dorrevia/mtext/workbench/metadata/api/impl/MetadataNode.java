/*
 * Adapts an underlying metadata node instance to the public node interface, adding lazy child
 * wrapping and edits routed through a shared undo/redo operations object. Reads mostly delegate to
 * the instance or its node and metadata definitions. Children are wrapped on first access and
 * cached in mChildren; each structural edit (revert, add instance, remove) drops the affected
 * cache on this node or its parent, so the next access rewraps from the instance. Value edits,
 * added instances and removals set mIsModified, which isDirty combines over cached children to
 * report unsaved changes.
 */
package de.dorrevia.mtext.workbench.metadata.api.impl;

import de.dorrevia.mtext.api.databinding.DataModelNode;
import de.dorrevia.mtext.api.databinding.DataModelNodeValidation;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueSerializer;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeValidationImpl;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.MetaDataTreeContentProvider;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.MetadataEditorUndoRedoOperations;
import de.dorrevia.mtext.workbench.metadata.api.IMetadataNode;
import de.dorrevia.mtext.workbench.metadata.api.IMultipleMetadataNode;
import de.dorrevia.mtext.workbench.metadata.api.MetadataException;
import de.dorrevia.mtext.workbench.metadata.api.NotAllowedException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IStatus;

public class MetadataNode implements IMetadataNode {


    /**
     * Set by setValue, by added instances and by removals; read by isDirty, not by isModified.
     */
    protected boolean mIsModified;
    /**
     * Lazily built list of wrappers for non-deleted child instances; null means not built yet or
     * invalidated by clearChildren.
     */
    Iterable<IMetadataNode> mChildren;
    /**
     * Not final, because revertToInherited swaps in the instance returned by the reset operation.
     */
    protected MetadataNodeInstance mMetadataNodeInstance;
    protected final MetadataEditorUndoRedoOperations mMetadataEditorUndoRedoOperations;
    /**
     * Null for the root; used to invalidate the parent's child list after structural changes.
     */
    protected MetadataNode mParent;

    public MetadataNode(MetadataNode parent, MetadataNodeInstance metadataNodeInstance, MetadataEditorUndoRedoOperations metadataEditorUndoRedoOperations) {
        mParent = parent;
        mMetadataNodeInstance = metadataNodeInstance;
        mMetadataEditorUndoRedoOperations = metadataEditorUndoRedoOperations;
    }

    @Override
    public String getName() {
        return mMetadataNodeInstance.getName();
    }

    @Override
    public DataModelNode.DataType getDataType() {
        // Converts by ordinal, so both DataType enums must declare their constants in the same
        // order.
        return DataModelNode.DataType.values()[mMetadataNodeInstance.getNode().getDataType().ordinal()];
    }

    @Override
    public DataModelNodeValidation getValidation() {
        // A new validation wrapper is created on every call.
        return new DataModelNodeValidationImpl(mMetadataNodeInstance.getMetadata().getValidation());
    }

    /**
     * Tests each resource type code as a bit flag of the definition's resource mask, e.g. a mask
     * holding the data binding and model bits yields {DATABINDING, MODEL}.
     */
    @Override
    public Set<MetadataResourceType> getResourceType() {
        HashSet<MetadataResourceType> result = new HashSet<>();
        int metadataResourceType = mMetadataNodeInstance.getMetadata().getMetadataResourceType();
        if ((metadataResourceType & de.dorrevia.mtext.format.datamapping.MetadataNode.METADATA_RESOURCETYPE_DATABINDING) != 0) {
            result.add(MetadataResourceType.DATABINDING);
        }
        if ((metadataResourceType & de.dorrevia.mtext.format.datamapping.MetadataNode.METADATA_RESOURCETYPE_MODEL) != 0) {
            result.add(MetadataResourceType.MODEL);
        }
        if ((metadataResourceType & de.dorrevia.mtext.format.datamapping.MetadataNode.METADATA_RESOURCETYPE_DATASOURCE) != 0) {
            result.add(MetadataResourceType.DATA_SOURCE);
        }
        // DOCUMENT comes from the separate insert-to-document mask and is tested with the data
        // binding bit.
        if ((mMetadataNodeInstance.getMetadata().getMetadataInsertToDocResourceType() & de.dorrevia.mtext.format.datamapping.MetadataNode.METADATA_RESOURCETYPE_DATABINDING) != 0) {
            result.add(MetadataResourceType.DOCUMENT);
        }

        return result;
    }

    @Override
    public String getDefaultDescription() {
        return mMetadataNodeInstance.getValueDescription();
    }

    @Override
    public boolean isMultiple() {
        return mMetadataNodeInstance.getNode().isMultiple();
    }

    @Override
    public boolean isModifiable() {
        return mMetadataNodeInstance.getMetadata().canBeOverWritten();
    }

    @Override
    public boolean isSearchable() {
        return mMetadataNodeInstance.getNode().isSearchable();
    }

    @Override
    public boolean isModified() {
        // Returns false only for a non-top-level instance whose node is multiple or is not a
        // top-level metadata node; every other case returns true, and mIsModified is not
        // consulted.
        de.dorrevia.mtext.format.datamapping.DataModelNode node = mMetadataNodeInstance.getNode();
        if (!mMetadataNodeInstance.isTopLevel() && (node.isMultiple() || !(node instanceof de.dorrevia.mtext.format.datamapping.MetadataNode && ((de.dorrevia.mtext.format.datamapping.MetadataNode)node).isTopLevel()))) {
            return false;
        }
        return true;
    }

    public boolean isDirty() {
        // Short-circuits on this node's own flag, otherwise recurses into cached children only; an
        // unbuilt or cleared child list counts as clean.
        if (!mIsModified) {
            if (mChildren != null) {
                for (IMetadataNode child : mChildren) {
                    // The cast holds because checkChildren only creates MetadataNode and
                    // MultipleMetadataNode wrappers.
                    if (((MetadataNode) child).isDirty()) {
                        return true;
                    }
                }
            }
        }
        return mIsModified;
    }

    @Override
    public void revertToInherited() throws NotAllowedException {
        de.dorrevia.mtext.format.datamapping.MetadataNode selectionMetaData = mMetadataNodeInstance.getMetadata();
        // Reverting needs an overridable definition, a value inherited from elsewhere, a top-level
        // instance, and a definition that is top level or marked for store; otherwise nothing is
        // changed.
        if (selectionMetaData == null || !selectionMetaData.canBeOverWritten() ||
                mMetadataNodeInstance.getInheritedFrom() == null || !mMetadataNodeInstance.isTopLevel() ||
                !(selectionMetaData.isTopLevel() || selectionMetaData.isMarkedForStore())) {
            throw new NotAllowedException(String.format("Metadata value of node '%s' cannot be modified.", getName()));
        }

        // The provider carries this definition's resource and insert-to-document masks into the
        // reset operation.
        MetaDataTreeContentProvider prov = new MetaDataTreeContentProvider();
        prov.setResourceType(mMetadataNodeInstance.getMetadata().getMetadataResourceType());
        prov.setInsertToDocResourceType(mMetadataNodeInstance.getMetadata().getMetadataInsertToDocResourceType());
        // The reset returns a new instance that replaces this wrapper's, so child wrappers built
        // on the old one are dropped here and in the parent.
        mMetadataNodeInstance = mMetadataEditorUndoRedoOperations.resetToParent(mMetadataNodeInstance, prov);
        clearChildren();
        if (mParent != null) {
            mParent.clearChildren();
        }
    }

    @Override
    public Object parse(String inputValue) throws IllegalArgumentException {
        Object result = mMetadataNodeInstance.getNode().getInputFormat().parse(inputValue);
        // the input format hands the input back unchanged if it cannot be parsed
        if (result == inputValue) {
            throw new IllegalArgumentException("The value " + inputValue + " does not match the input format rules for data model node " + mMetadataNodeInstance.getNode().getPath());
        }
        return result;
    }

    @Override
    public void setValue(Object value) throws IllegalArgumentException, NotAllowedException {
        de.dorrevia.mtext.format.datamapping.MetadataNode selectionMetaData = mMetadataNodeInstance.getMetadata();
        // Only overridable leaf definitions accept a value; others throw NotAllowedException
        // before anything changes.
        if (!selectionMetaData.isMultiple() && selectionMetaData.isMultiple() || !selectionMetaData.canBeOverWritten() || !selectionMetaData.isLeaf()) {
            throw new NotAllowedException(String.format("Metadata value of node '%s' cannot be modified.", getName()));
        }

        // A null value skips the type check and goes straight to serialization.
        if (value != null) {
            // Each listed data type requires the matching Java type, e.g. a NUMBER node accepts an
            // Integer or a Double but rejects the String "5", which must go through parse first;
            // other types accept any object.
            switch (getDataType()) {
                case TEXT:
                    if (!(value instanceof String)) {
                        checkType(value, String.class);
                    }
                    break;
                case NUMBER:
                    if (!(value instanceof Number)) {
                        checkType(value, Number.class);
                    }
                    break;
                case DATETIME:
                    if (!(value instanceof Date)) {
                        checkType(value, Date.class);
                    }
                    break;
                case BOOLEAN:
                    if (!(value instanceof Boolean)) {
                        checkType(value, Boolean.class);
                    }
                    break;
                default:
                    break;
            }
        }

        // The node is marked modified before the operation runs, and a failure below does not
        // reset the flag.
        mIsModified = true;
        // The value is stored in serialized string form; getValue deserializes it with the node's
        // data type.
        String serializedValue = DataModelNodeValueSerializer.serialize(value);
        // Inner operation class bound to the shared operations object, executed directly with null
        // monitor and info arguments.
        MetadataEditorUndoRedoOperations.SetNodeInstanceValueOperation setNodeInstanceValueOperation = mMetadataEditorUndoRedoOperations. new SetNodeInstanceValueOperation(mMetadataNodeInstance, serializedValue, null);

        try {
            IStatus result = setNodeInstanceValueOperation.execute(null, null);
            // Any non-OK severity, warnings included, becomes an IllegalArgumentException that
            // carries the status exception.
            if (result.getSeverity() != IStatus.OK) {
                throw new IllegalArgumentException(String.format("Error by setting value '%s' for node '%s'", serializedValue, getName()), result.getException());
            }
        } catch (ExecutionException e) {
            throw new IllegalArgumentException(String.format("Error by setting value '%s' for node '%s'", serializedValue, getName()), e);
        }
    }


    /**
     * Always throws; callers reach it only after their instanceof test has failed.
     */
    private void checkType(Object value, Class expectedType) {
        throw new IllegalArgumentException(String.format("Invalid value type '%s' - '%s' expected", value.getClass(), expectedType));
    }

    @Override
    public Iterable<IMetadataNode> getChildren() {
        checkChildren();
        return mChildren;
    }

    @Override
    public Iterable<IMetadataNode> getChildrenByName(String childName) {
        checkChildren();
        ArrayList<IMetadataNode> list = new ArrayList<>();
        for (IMetadataNode node : mChildren) {
            if (node.getName().equalsIgnoreCase(childName)) {
                list.add(node);
            }
        }
        return list;

    }

    @Override
    public String getPath() {
        return mMetadataNodeInstance.getNode().getPath();
    }

    @Override
    public boolean isLeaf() {
        return mMetadataNodeInstance.getNode().isLeaf();
    }

    public void clearChildren() {
        mChildren = null;
    }

    /**
     * The empty list is assigned before filling; only non-deleted MetadataNodeInstance children
     * are wrapped, multiple ones as MultipleMetadataNode so they offer add and remove.
     */
    private void checkChildren() {
        if (mChildren == null) {

            ArrayList<IMetadataNode> list = new ArrayList<>();
            mChildren = list;

            for (DataProvider child : mMetadataNodeInstance) {
                if (child instanceof MetadataNodeInstance) {
                    MetadataNodeInstance childMetadata = (MetadataNodeInstance)child;
                    if (!childMetadata.isDeleted()) {
                        if (childMetadata.getNode().isMultiple()) {
                            list.add(new MultipleMetadataNode(this, childMetadata, mMetadataEditorUndoRedoOperations));
                        } else {
                            list.add(new MetadataNode(this, childMetadata, mMetadataEditorUndoRedoOperations));
                        }
                    }
                }
            }
        }

    }

    @Override
    public Object getValue() {
        // Deserializes the stored string with the node's data type, the reverse of the
        // serialization in setValue.
        String value = mMetadataNodeInstance.getValue();
        Object result = DataModelNodeValueSerializer.deserializeValue(value, mMetadataNodeInstance.getNode().getDataType());

        return result;
    }

    /**
     * Metadata.save writes the instance returned here.
     */
    public MetadataNodeInstance getMetadataNodeInstance() {
        return mMetadataNodeInstance;
    }

    @Override
    public IMetadataNode getChildByName(String childName) {
        // Returns the first case-insensitive match in child order, or null when none matches.
        checkChildren();

        for (IMetadataNode node : mChildren) {
            if (node.getName().equalsIgnoreCase(childName)) {
                return node;
            }
        }
        return null;
    }

    @Override
    public IMultipleMetadataNode addMultipleChild(String name) throws IllegalArgumentException, MetadataException {
        for (DataProvider child : mMetadataNodeInstance) {
            if (child.getName().equalsIgnoreCase(name)) {
                return createNewMultipleInstance(child);
            }
        }
        throw new IllegalArgumentException(String.format("Error by adding node '%s' ", getName()));
    }

    /**
     * On success, marks this node modified and clears the child list that holds the new instance:
     * this node's, or the parent's when this node's own instance was duplicated.
     */
    protected IMultipleMetadataNode createNewMultipleInstance (DataProvider child) throws MetadataException {
        // The provider carries this node's resource masks into the duplicate operation.
        MetaDataTreeContentProvider prov = new MetaDataTreeContentProvider();
        prov.setResourceType(mMetadataNodeInstance.getMetadata().getMetadataResourceType());
        prov.setInsertToDocResourceType(mMetadataNodeInstance.getMetadata().getMetadataInsertToDocResourceType());

        // The operation copies the given child instance; getCreatedNode supplies the new instance
        // once it has run.
        MetadataEditorUndoRedoOperations.DuplicateInstanceOperation addInstanceValueOperation = mMetadataEditorUndoRedoOperations.new DuplicateInstanceOperation((MetadataNodeInstance) child, null, prov);

        try {
            IStatus result = addInstanceValueOperation.execute(null, null);
            // A non-OK status throws before the flag or any child cache is touched.
            if (result.getSeverity() != IStatus.OK) {
                throw new MetadataException(String.format("Error by adding instance for node '%s'", getName()), result.getException());
            }
            mIsModified = true;
            if (child == mMetadataNodeInstance && mParent != null) {
                mParent.clearChildren();
            } else {
                clearChildren();
            }

        } catch (ExecutionException e) {
            throw new MetadataException(String.format("Error by adding instance for node '%s'", getName()), e);
        }

        // The returned wrapper always has this node as parent, also when addNewInstance copied
        // this node's own instance.
        return new MultipleMetadataNode(this, addInstanceValueOperation.getCreatedNode(), mMetadataEditorUndoRedoOperations);

    }
}
