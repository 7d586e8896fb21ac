/*
 * Stands in for a data node that has no content: reads return an empty string, zero, false, null
 * or a new empty collection, and changes and resets are ignored. It keeps a definition and a
 * parent so it can report a name and be turned into, and rebuilt from, a negative handle path
 * index. getDataNodeHandlePathIndex encodes the definition's position in the parent's definition
 * list, and fromDataNodeHandleIndex decodes it, so the two formulas must stay in step.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioning;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataChangesRecord;
import de.dorrevia.mtext.tonic.data.script.dependencies.Dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EmptyNode extends DataNode {

    @SuppressWarnings("deprecation")
    public EmptyNode(AbstractDataNodeDef def, DataNodeParent parent) {
        super(def, null);
        // mParent has to be set here because getDataNodeHandlePathIndex reads the parent's
        // definition list.
        mParent = parent;
    }

    public EmptyNode(DataNodeParent parent) {
        // Builds a default definition on the spot; fromDataNodeHandleIndex uses this form for
        // index -1 and for an index past the end of the parent's definition list.
        this(DataNodeDef.builder().setDefault().build(), parent);
    }

    @Override
    void setProvisioning(DataProvisioning provisioning) {
    }

    @Override
    public Object getValue(boolean validateValue) {
        // The value is the empty string whatever validateValue says.
        return "";
    }

    @Override
    public Object getRawValue() {
        return getValue();
    }

    @Override
    public void setValue(Object value) {
        /* does nothing */
    }

    @Override
    public void add(DataNode child) {
        /* does nothing */
    }

    @Override
    protected void putAbsent(AbstractDataNodeDef def, DataNode child) {
        /* does nothing */
    }

    @Override
    public AbstractDataNodeDef getDataNodeChildDef(String name, boolean recursive) {
        return null;
    }

    @Override
    public String formatValue(Language language, boolean validate) {
        return "";
    }

    @Override
    public ListMap<String, DataNode> children(boolean updateComputed) {
        // A new ListMap is returned on each call, so a caller that adds to it does not change this
        // node.
        return new ListMap<>();
    }

    @Override
    public ListMap<String, DataNode> getRawChildren() {
        return new ListMap<>();
    }

    @Override
    public DataNode getChild(int i) {
        // The index is ignored and the node returns itself, so index lookups never fail or give
        // null, although getChildCount reports 0.
        return this;
    }

    @Override
    public Iterable<DataNode> getChildren() {
        return children();
    }

    @Override
    public DataNode getChildByPath(List<String> path) {
        // Path lookups give null, unlike getChild and getInstance, which give this node.
        return null;
    }

    @Override
    public DataNode getChildByPath(String path) {
        return null;
    }

    @Override
    public void findNodesByPath(String[] path, int index, List<DataNode> result) {
    }

    @Override
    public int getInstanceCount() {
        return 0;
    }

    @Override
    public DataNode getInstance(int instanceIndex) {
        // Every instance index yields this same node, in line with getInstanceIndex returning 0.
        return this;
    }

    @Override
    public void resetComputed(boolean includeAbsentChildren, Dependencies dependencies,
                              DataChangesRecord changesRecord) {
    }

    @Override
    public void resetComputedValueChange() {
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("EmptyNode(");

        AbstractDataNodeDef def = getDefinition();
        // The name is added only when a definition exists, giving "EmptyNode()" or "EmptyNode("
        // plus the name plus ")".
        if (def != null) {
            s.append(getName());
        }
        s.append(")");
        return s.toString();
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
        // Reports false, so an empty node is not treated as an absent child.
        return false;
    }

    @Override
    void addDataProvisioningSource(DataProvisioningSource value) {
    }

    @Override
    public void add(int index, DataNode child) {
    }

    @Override
    public void remove(DataNode child) {
    }

    @Override
    protected void removeAbsent(AbstractDataNodeDef def) {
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
    public List<DataNode> getChildrenByName(String name) {
        return new ArrayList<>();
    }

    @Override
    public List<DataNode> getChildrenByDef(AbstractDataNodeDef def) {
        return new ArrayList<>();
    }

    @Override
    protected void findDataNodesByName(String name, List<DataNode> dataNodeList) {
    }

    @Override
    public boolean containsChild(DataNode child) {
        return false;
    }

    @Override
    public String getName() {
        AbstractDataNodeDef def = getDefinition();
        // Without a definition the name is "", so super.getName is only called when there is a
        // definition to read.
        return def != null ? super.getName() : "";
    }

    @Override
    protected int getDataNodeHandlePathIndex() {
        // A definition at position 0 gives -(0+2) = -2, and position 3 gives -5. A definition
        // missing from the list makes indexOf return -1, so the result is -1, which
        // fromDataNodeHandleIndex decodes as a node with the default definition. The result is
        // always negative, which is what isEmptyNodeIndex tests.
        return -(mParent.getDataDefinition().indexOf(getDefinition()) + 2);
    }

    public static EmptyNode fromDataNodeHandleIndex(DataNodeParent parent, int dataNodeHandlePathIndex) {
        // Zero and positive indexes throw IllegalArgumentException.
        if (!isEmptyNodeIndex(dataNodeHandlePathIndex))
            throw new IllegalArgumentException();

        if (dataNodeHandlePathIndex == -1)
            return new EmptyNode(parent);

        // Reverses the encoding: -2 gives 0, and -5 gives 3.
        int index = -(dataNodeHandlePathIndex + 2);
        List<? extends AbstractDataNodeDef> dataDefList = parent.getDataDefinition();
        // An index past the end, such as -7 giving 5 when the list has 3 entries, falls back to a
        // node with the default definition instead of throwing.
        if (index > dataDefList.size() - 1)
            return new EmptyNode(parent);

        AbstractDataNodeDef def = dataDefList.get(index);
        return new EmptyNode(def, parent);
    }

    public static boolean isEmptyNodeIndex(int dataNodeHandlePathIndex) {
        // Any negative value counts as an empty-node index.
        return dataNodeHandlePathIndex < 0;
    }

}
