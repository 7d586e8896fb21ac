/*
 * Supplies the shared steps for undoable operations that add or remove instances of multi-value
 * data nodes, and both constructors set the instantiate flag. Adding goes straight to the parent,
 * optionally at a given index. Deleting first works out the instance index. When the node is a
 * parameter child of a data container hosted by a PartRef, it then removes that instance's
 * parameters and renumbers those of later instances before detaching the node. Callers may pass
 * lists that collect the removed and re-added parameters together with their former positions.
 */
package de.dorrevia.mtext.tonic.dom.operation;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeParent;
import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.data.DataNodeValueChanged;
import de.dorrevia.mtext.tonic.data.expression.frozen.DataNodeHandle;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Base class for operations that add or delete instances of multi value {@link DataNode}s */
public abstract class AbstractMultiValueNodeItemOperation extends AbstractOperation {
    public AbstractMultiValueNodeItemOperation(boolean inverted, TextSelection selection, TextSelection selectionAfter) {
        super(inverted, selection, selectionAfter);
        setInstantiate(true);
    }

    public AbstractMultiValueNodeItemOperation(boolean inverted, TreePosition position) {
        super(inverted, position);
        setInstantiate(true);
    }

    /** Creates and adds a new {@link DataNode} */
    protected DataNode createMultiValueNode(DataNodeParent parent, AbstractDataNodeDef definition) {
        DataNode.Builder builder = DataNode.builder(parent)
            .setDefinition(definition);

        // The instance is taken straight from the builder and then attached, so the returned node
        // is already a child of parent.
        DataNode newDataNode = builder.getBuiltInstance();

        addMultiValueNode(parent, newDataNode);

        return newDataNode;
    }

    /** Adds the <code>node</code> to the <code>parent</code> */
    protected void addMultiValueNode(DataNodeParent parent, DataNode node) {
        parent.add(node);
    }

    /** Adds the <code>node</code> to the <code>parent</code>  at the specified <code>instanceIndex</code> position */
    protected void addMultiValueNode(int instanceIndex, DataNodeParent parent, DataNode node) {
        // Inserting at an index matches the value deleteMultiValueNode returns, so a node can be
        // put back at the position it was removed from.
        parent.add(instanceIndex, node);
    }

    /** Deletes a {@link DataNode} and returns the former instance index */
    protected int deleteMultiValueNode(DataNode node) {
        // With null lists, parameters are still removed and renamed, but nothing records what
        // changed.
        return deleteMultiValueNode(node, null, null);
    }

    /**
     * Pairs a parameter with its position in the PartRef's parameter list at the moment it was
     * collected.
     */
    protected static class ParamWithIndex {
        private final Param mParam;
        private final int mIndex;

        public ParamWithIndex(Param param, int index) {
            mParam = param;
            mIndex = index;
        }

        public Param getParam() {
            return mParam;
        }

        public int getIndex() {
            return mIndex;
        }
    }

    /** Deletes a {@link DataNode} and returns the former instance index */
    protected int deleteMultiValueNode(DataNode node, List<ParamWithIndex> removedParams, List<ParamWithIndex> addedParams) {
        int instanceIndex;

        // When a multi value node is removed, the parameters of the following instances must be reindexed.
        boolean isNodeRef = node instanceof DataNodeRef;
        // For a reference, the index depends on whether the referenced definition is multiple: if
        // so, the node's own instance index counts, otherwise the index held by the reference.
        boolean isNodeRefAndMultiple = isNodeRef && ((DataNodeRef)node).getResolvedReference().getDefinition().isMultiple();

        if (isNodeRef) {
            instanceIndex = isNodeRefAndMultiple ? node.getInstanceIndex() : ((DataNodeRef)node).getRefInstanceIndex();
        } else {
            instanceIndex = node.getInstanceIndex();
        }

        DataNodeParent parent = node.getParent();
        DataContainer dataContainer = node.getDataContainer();

        // Parameters are touched only when the node is a parameter child inside a data container
        // whose host element is a PartRef; otherwise only the node is removed.
        if (dataContainer != null && node.isParamChild() && dataContainer.getHost().getElement() instanceof PartRef<?,?,?>) {
            PartRef<?,?,?> element
                = (PartRef<?, ?, ?>) dataContainer.getHost().getElement();

            // The deleted instance's own parameters go first, so later instances can then be
            // renamed down into its freed index.
            removeParamForNode(node, instanceIndex, element, removedParams);
            reindexParameters(node, instanceIndex, element, removedParams, addedParams);
            fireElementChanged(element);
        }
        // The node leaves its parent only after its parameters, since the steps above read its
        // parameter name and children.
        parent.remove(node);

        return instanceIndex;
    }

    /** Decrements the index of all parameters of the same list whose index is greater than <code>instanceIndex</code> */
    private void reindexParameters(DataNode node, int instanceIndex, PartRef<?, ?, ?> element, List<ParamWithIndex> removedParams, List<ParamWithIndex> addedParams) {
        String nodeParamName = node.getParamName();
        // The last opening bracket marks the instance index; for items[2], the pattern becomes
        // items[ and covers every parameter of that list.
        int braceIdx = nodeParamName.lastIndexOf('[');
        // A name without a bracket has no index to shift, so nothing is renumbered.
        if (braceIdx > -1) {
            String patternStr = nodeParamName.substring(0, braceIdx) + "[";
            ItemList<Param> params = element.getParams();

            List<ParamWithIndex> toRemove = new ArrayList<>();
            List<ParamWithIndex> toAdd = new ArrayList<>();

            for (int i=0; i < params.size(); i++) {
                Param param = params.get(i);

                String paramName = param.getName();

                StringBuilder paramNameReindexed = new StringBuilder();
                // Skips the deleted node's own name and every parameter outside the same list.
                if (!paramName.equals(nodeParamName) && paramName.startsWith(patternStr)) {
                    int patternStrLength = patternStr.length();
                    int paramBraceIdx = paramName.indexOf(']',patternStrLength);
                    if (paramBraceIdx > -1) {
                        // Tracing items[2] with instanceIndex 2: items[3].name yields idxStr 3,
                        // which is greater, so it becomes items[2].name, while items[1].name is
                        // left as it is.
                        String idxStr = paramName.substring(patternStrLength, paramBraceIdx);
                        try {
                            int idx = Integer.parseInt(idxStr);
                            if (instanceIndex < idx) {
                                idx--;
                                paramNameReindexed.append(paramName.subSequence(0, patternStrLength))
                                    .append(idx)
                                    .append(paramName.subSequence(paramBraceIdx, paramName.length()));

                                // The old parameter is queued for removal even if building its
                                // replacement fails below.
                                toRemove.add(new ParamWithIndex(param, i));

                                try {
                                    // The renamed copy keeps the value expression and the
                                    // placeholder flag, and it records the old parameter's
                                    // position i.
                                    Param newParam = Param.newParam(paramNameReindexed.toString(), param.getValueExpression());
                                    newParam.setPlaceholder(param.isPlaceholder());

                                    toAdd.add(new ParamWithIndex(newParam, i));
                                } catch (SerializationException e) {
                                    // The parameter is removed without replacement
                                }
                            }
                        } catch (NumberFormatException e) {
                            // Not a numeric index, the parameter is left unchanged
                        }
                    }
                }
            }

            // Changes are applied only after the scan, so the list is not modified while it is
            // being iterated, and all removals happen before any additions.
            for (ParamWithIndex param : toRemove) {
                element.removeParam(param.getParam());
                if (removedParams != null) {
                    removedParams.add(param);
                }
            }

            for (ParamWithIndex param : toAdd) {
                element.addParam(param.getParam());
                if (addedParams != null) {
                    addedParams.add(param);
                }
            }
        }
    }

    /** Removes all parameters which belong to the <code>node</code> */
    protected void removeParamForNode(DataNode node, int instanceIndex, PartRef<?, ?, ?> element, List<ParamWithIndex> removedParams) {
        // Parameters named exactly like the node may occur several times, and instanceIndex counts
        // down to pick the one belonging to this instance.
        String paramName = node.getParamName();
        Param found = null;
        int foundIndex = -1;
        List<ParamWithIndex> childrenToRemove = new ArrayList<>();
        for (int i=0; i<element.getParams().size(); i++) {
            Param param = element.getParams().get(i);
            if (param.getName().equals(paramName)) {
                // The first match is taken and then replaced when the countdown reaches zero. With
                // three matches and instanceIndex 1, the second match is chosen; with
                // instanceIndex 5, the first stays chosen.
                if (found == null || instanceIndex == 0) {
                    found = param;
                    foundIndex = i;
                }
                instanceIndex--;
            }

            // Dotted children, such as items[2].name for items[2], are collected regardless of
            // instanceIndex, but they are removed only if a parameter named exactly like the node
            // exists.
            if (param.getName().startsWith(paramName + ".")) {
                childrenToRemove.add(new ParamWithIndex(param, i));
            }
        }

        if (found != null) {
            childrenToRemove.add(new ParamWithIndex(found, foundIndex));
            // Sorting by original position places the chosen parameter among its children, so the
            // recorded entries stay in ascending index order.
            Collections.<ParamWithIndex>sort(childrenToRemove, (first, second) -> first.getIndex() - second.getIndex());
            for (ParamWithIndex param : childrenToRemove) {
                if (removedParams != null) {
                    removedParams.add(param);
                }
                element.removeParam(param.getParam());
            }
        }
        // Child nodes recurse with index 0, so for each child the first parameter with its name is
        // removed, together with that parameter's dotted children.
        for (DataNode child : node.children()) {
            removeParamForNode(child, 0, element, removedParams);
        }
    }


    protected DataNode resolveDataNode(Element dom, DataNodeHandle handle) {
        // Resolution always starts from the root part instance of the root of dom, whichever
        // element dom is.
        return dom.getRoot().getRootPartInstance().resolve(handle);
    }

    /** Returns the changed {@link DataNode} */
    public abstract DataNode getChangedDataNode(Element dom);

    /** Marks the nearest computed node, starting at <code>parent</code>, as manually changed and returns it */
    protected DataNode markComputedParentValueChanged(DataNodeParent parent) {
        // Only a DataNode parent is searched; any other DataNodeParent yields null.
        if (parent instanceof DataNode) {
            DataNode parentDataNode = (DataNode) parent;

            // Walks up through getParentNode, starting with the parent itself, and stops at the
            // first computed node; if the walk reaches the top without finding one, it returns
            // null.
            while (parentDataNode != null) {
                if (parentDataNode.getDefinition().isComputed()) {
                    parentDataNode.setValueChangedState(DataNodeValueChanged.MANUALLY);
                    return parentDataNode;
                }
                parentDataNode = parentDataNode.getParentNode();
            }
        }
        return null;
    }

}
