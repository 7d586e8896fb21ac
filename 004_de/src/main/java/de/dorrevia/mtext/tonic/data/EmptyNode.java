/*
 * Models a data node that has no value and no children, with an optional definition and a parent.
 * Every mutating override does nothing. Value reads give an empty string, and collection reads
 * give new empty collections. Path lookups give null, while getChild and getInstance return the
 * node itself. Its handle index is negative: it encodes the definition's position in the parent's
 * data definition list, and fromDataNodeHandleIndex decodes it.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioning;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataChangesRecord;
import de.dorrevia.mtext.tonic.data.script.dependencies.Dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EmptyNode extends DataNode {

    /**
     * The superclass constructor receives null as the parent, and mParent is assigned only
     * afterwards. The definition may be null, a case that toString and getName check for.
     */
    public EmptyNode(final AbstractDataNodeDef definition, final DataNodeParent parent) {
        super(definition, null);
        mParent = parent;
    }

    /**
     * Uses a default-built definition instead of a definition taken from the parent's list.
     */
    public EmptyNode(final DataNodeParent parent) {
        this(DataNodeDef.builder().setDefault().build(), parent);
    }

    @Override
    void setProvisioning(DataProvisioning dataProvisioning) {

    }

    @Override
    public Object getValue(final boolean validate) {
        return "";
    }

    @Override
    public Object getRawValue() {
        // Delegates to the inherited no-argument getValue, since the node stores no value of its
        // own.
        return getValue();
    }

    @Override
    public void setValue(final Object value) {

    }

    @Override
    public void add(final DataNode child) {

    }

    @Override
    protected void putAbsent(final AbstractDataNodeDef definition, final DataNode absentChild) {

    }

    @Override
    public AbstractDataNodeDef getDataNodeChildDef(final String name, final boolean caseInsensitive) {
        return null;
    }

    @Override
    public String formatValue(final Language language, final boolean validate) {
        return "";
    }

    @Override
    public ListMap<String, DataNode> children(final boolean addComputedChildren) {
        // Returns a new empty ListMap on each call, so anything a caller puts into it never
        // reaches this node.
        return new ListMap<>();
    }

    @Override
    public ListMap<String, DataNode> getRawChildren() {
        return new ListMap<>();
    }

    @Override
    public DataNode getChild(int index) {
        // Ignores the index and returns this node, although getChildCount reports 0.
        return this;
    }

    @Override
    public Iterable<DataNode> getChildren() {
        return children();
    }

    @Override
    public DataNode getChildByPath(final List<String> path) {
        return null;
    }

    @Override
    public DataNode getChildByPath(final String path) {
        return null;
    }

    @Override
    public void findNodesByPath(final String[] path, final int index, final List<DataNode> result) {

    }

    @Override
    public int getInstanceCount() {
        return 0;
    }

    @Override
    public DataNode getInstance(final int index) {
        // Also ignores the index: getInstanceCount is 0, yet the node answers as its own instance.
        return this;
    }

    @Override
    public void resetComputed(final boolean publishedDataIteration,
                              final Dependencies dependencies,
                              final DataChangesRecord dataChangesRecord) {

    }

    @Override
    public void resetComputedValueChange() {

    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append("EmptyNode(");
        if (getDefinition() != null) {
            result.append(getName());
        }
        result.append(")");
        return result.toString();
    }

    @Override
    public boolean isValueChanged() {
        return false;
    }

    @Override
    public void resetValueChanged() {

    }

    @Override
    public int getInstanceIndex() {
        return 0;
    }

    @Override
    public void beforeRemoval() {

    }

    @Override
    public boolean isAbsent() {
        return false;
    }

    @Override
    void addDataProvisioningSource(final DataProvisioningSource value) {

    }

    @Override
    public void add(final int index, final DataNode child) {

    }

    @Override
    public void remove(final DataNode child) {

    }

    @Override
    protected void removeAbsent(final AbstractDataNodeDef definition) {

    }

    @Override
    public Collection<DataNode> getAbsentChildren() {
        return new ArrayList<>();
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public List<DataNode> getChildrenByName(final String name) {
        return new ArrayList<>();
    }

    @Override
    public List<DataNode> getChildrenByDef(final AbstractDataNodeDef def) {
        return new ArrayList<>();
    }

    @Override
    protected void findDataNodesByName(final String name, final List<DataNode> result) {

    }

    @Override
    public boolean containsChild(final DataNode node) {
        return false;
    }

    @Override
    public String getName() {
        final AbstractDataNodeDef definition = getDefinition();
        // A node built with a null definition reports an empty name instead of asking the
        // superclass.
        return definition != null ? super.getName() : "";
    }

    @Override
    protected int getDataNodeHandlePathIndex() {
        // Encodes the definition's position as a negative number offset by 2, so position 0 gives
        // -2 and position 3 gives -5. A definition absent from the list (indexOf -1) gives -1.
        return -(mParent.getDataDefinition().indexOf(getDefinition()) + 2);
    }

    public static EmptyNode fromDataNodeHandleIndex(final DataNodeParent parent, final int index) {
        // Rejects 0 and above, which do not encode an empty node.
        if (!isEmptyNodeIndex(index)) throw new IllegalArgumentException();
        // -1 carries no position, so the node gets the default definition.
        if (index == -1) return new EmptyNode(parent);
        // Undoes the offset, so -5 gives position 3.
        final int dataDefIndex = -(index + 2);
        final List<? extends AbstractDataNodeDef> dataDefinition = parent.getDataDefinition();
        // A position past the end of the list falls back to a default-definition node instead of
        // failing. For example, -12 against 4 definitions gives position 10.
        if (dataDefIndex > dataDefinition.size() - 1) return new EmptyNode(parent);
        final AbstractDataNodeDef dataNodeDef = dataDefinition.get(dataDefIndex);
        return new EmptyNode(dataNodeDef, parent);
    }

    public static boolean isEmptyNodeIndex(final int index) {
        // The sign is the whole test; whether the position exists in a parent's list is checked
        // only in fromDataNodeHandleIndex.
        if (index < 0) return true;
        return false;
    }

}
