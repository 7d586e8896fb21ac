/*
 * Checks that a list of IOCA command IDs follows a grammar of leaf nodes (one ID each) and groups
 * (ordered or unordered), where every node carries a minimum and maximum occurrence count. The
 * static builders create the tree, and the optional and required wrappers set those counts on the
 * given node itself. validate consumes the IDs from a queue by recursive descent. validateGroup
 * matches each ID within the current group and enters nested groups by pushing the ID back. It
 * returns to the parent once an ID belongs there, or once the last child of an ordered group has
 * already matched. finishGroup then compares the counts with each child's bounds. Every problem is
 * logged on the context node instead of being thrown.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.extensions;

import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.ioca.IOCAParser;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class IOCAHierarchyValidator {
    /**
     * The defaults mean "exactly once"; mParentGroup is set by the group constructor that adopts
     * the node.
     */
    public abstract static class HierarchyNode {
        protected int mMinCount = 1;
        protected int mMaxCount = 1;
        protected GroupHierarchyNode mParentGroup;

        protected abstract boolean matches(int id);

        /**
         * Returns the ID that opens the node; for a group this is its first child's opening ID,
         * found recursively.
         */
        protected abstract int getFirstId();
    }

    public static class LeafHierarchyNode extends HierarchyNode {
        private final int mId;

        private LeafHierarchyNode(int id) {
            mId = id;
        }

        @Override
        protected boolean matches(int id) {
            return mId == id;
        }

        @Override
        protected int getFirstId() {
            return mId;
        }

        @Override
        public String toString() {
            return "LeafHierarchyNode{" +
                    "command=" + IOCAParser.IOCAOrders.toString(mId) +
                    ", min-count=" + mMinCount +
                    ", max-count=" + mMaxCount +
                    '}';
        }
    }

    public static class GroupHierarchyNode extends HierarchyNode {
        enum Type {
            ORDERED,
            UNORDERED;
        }

        private final Type mType;
        private final List<HierarchyNode> mNodes;

        public GroupHierarchyNode(Type type, HierarchyNode[] nodes) {
            // Nested groups must start and end with leaves: validateUniqueIds casts a nested
            // group's first child to a leaf, and groupAsString names a group by its first and last
            // children.
            if (nodes.length == 0) {
                throw new IllegalArgumentException("Array cannot be empty");
            } else if (nodes[0] instanceof GroupHierarchyNode) {
                throw new IllegalArgumentException("First element cannot be GroupHierarchyNode");
            } else if (nodes[nodes.length - 1] instanceof GroupHierarchyNode) {
                throw new IllegalArgumentException("Last element cannot be GroupHierarchyNode");
            }

            validateUniqueIds(nodes);

            // A node instance can belong to only one group; reusing one instance in two groups
            // throws, so every use needs a freshly built node.
            for (HierarchyNode node : nodes) {
                if (node.mParentGroup != null) {
                    throw new IllegalArgumentException("The node has a parent already");
                }
                node.mParentGroup = this;
            }

            mType = type;
            mNodes = Arrays.asList(nodes);
        }

        /**
         * Compares each leaf's ID, or each nested group's first ID. For example, node(1),
         * orderedGroup(node(2), node(3)) and node(2) give the IDs 1, 2 and 2: only two are
         * distinct against three nodes, so the constructor throws.
         */
        private void validateUniqueIds(HierarchyNode[] nodes) {
            long count = Stream.of(nodes)
                    .map(n -> n instanceof LeafHierarchyNode
                            ? ((LeafHierarchyNode) n).mId
                            : ((LeafHierarchyNode) ((GroupHierarchyNode) n).mNodes.get(0)).mId)
                    .distinct()
                    .count();
            if (count != nodes.length) {
                throw new IllegalArgumentException("Multiple nodes with the same id on the level");
            }
        }

        @Override
        protected int getFirstId() {
            return mNodes.get(0).getFirstId();
        }

        @Override
        protected boolean matches(int id) {
            // An ordered group is entered only through its opening ID, while an unordered group is
            // entered through any descendant; for children A, B and C, ordered matches only A and
            // unordered matches A, B or C.
            return mType == Type.ORDERED
                    ? getFirstId() == id
                    : mNodes.stream().anyMatch(n -> n.matches(id));
        }

        /**
         * Returns the index and node of the first child that matches, or null; validateGroup uses
         * the index for its order check.
         */
        private Map.Entry<Integer, HierarchyNode> find(int id) {
            for (int i = 0; i < mNodes.size(); i++) {
                HierarchyNode node = mNodes.get(i);
                if (node.matches(id)) {
                    return new AbstractMap.SimpleImmutableEntry<>(i, node);
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return "GroupHierarchyNode{" +
                    "type=" + mType +
                    ", min-count=" + mMinCount +
                    ", max-count=" + mMaxCount +
                    ", children=" + mNodes +
                    '}';
        }
    }

    public static LeafHierarchyNode node(int id) {
        return new LeafHierarchyNode(id);
    }

    public static HierarchyNode orderedGroup(HierarchyNode... hierarchyNodes) {
        return new GroupHierarchyNode(GroupHierarchyNode.Type.ORDERED, hierarchyNodes);
    }

    public static HierarchyNode unorderedGroup(HierarchyNode... hierarchyNodes) {
        return new GroupHierarchyNode(GroupHierarchyNode.Type.UNORDERED, hierarchyNodes);
    }

    /**
     * The wrappers change the node passed in and return that same node, so when wrappers are
     * stacked the last one applied sets the counts.
     */
    public static HierarchyNode optional(HierarchyNode hierarchyNode) {
        hierarchyNode.mMaxCount = 1;
        hierarchyNode.mMinCount = 0;
        return hierarchyNode;
    }

    public static HierarchyNode optionalOneOrMore(HierarchyNode hierarchyNode) {
        hierarchyNode.mMaxCount = Integer.MAX_VALUE;
        hierarchyNode.mMinCount = 0;
        return hierarchyNode;
    }

    public static HierarchyNode required(HierarchyNode hierarchyNode) {
        hierarchyNode.mMaxCount = 1;
        hierarchyNode.mMinCount = 1;
        return hierarchyNode;
    }

    public static HierarchyNode requiredOneOrMore(HierarchyNode hierarchyNode) {
        hierarchyNode.mMaxCount = Integer.MAX_VALUE;
        hierarchyNode.mMinCount = 1;
        return hierarchyNode;
    }

    private AFPObjectNode mContextNode;
    private AFPValidationContext mContext;

    public IOCAHierarchyValidator(AFPObjectNode contextNode, AFPValidationContext context) {
        mContextNode = contextNode;
        mContext = context;
    }

    public void validate(List<Integer> parameterIds, HierarchyNode inputGroup) {
        // A single leaf is wrapped in an ordered group so that validateGroup only ever receives
        // groups.
        if (inputGroup instanceof LeafHierarchyNode) {
            inputGroup = orderedGroup(inputGroup);
        }

        // Works on a copy, so the caller's list is left unchanged.
        LinkedList<Integer> queue = new LinkedList<>(parameterIds);
        validateGroup(((GroupHierarchyNode) inputGroup), queue);

        // Any IDs still queued were pushed back by a top-level group that ended early, and they
        // are reported together.
        if (!queue.isEmpty()) {
            String left = queue.stream()
                    .map(IOCAStructureValidationHelper::typeAsString)
                    .collect(Collectors.joining(", "));
            mContext.logError(mContextNode, "Unexpected IOCA commands: " + left);
        }
    }

    private void validateGroup(GroupHierarchyNode currentGroup, LinkedList<Integer> queue) {
        // Counts matches for each child of this group; since nodes do not override equals, each
        // node instance is its own key.
        Map<HierarchyNode, Integer> currentGroupMatches = new LinkedHashMap<>();
        int currentGroupMaxIndex = 0;
        boolean currentGroupLastChildMatched = false;

        while (!queue.isEmpty()) {
            Integer nextId = queue.removeFirst();
            Map.Entry<Integer, HierarchyNode> found = currentGroup.find(nextId);
            if (found != null) {
                int index = found.getKey();

                // The ordered group is already complete, so this ID begins another round of the
                // group. For ordered (A, B) and input A, B, A, the second A ends this call and
                // goes back to the parent, which counts the group a second time.
                if (currentGroupLastChildMatched) {
                    finishGroup(currentGroup, currentGroupMatches);
                    queue.addFirst(nextId);

                    // back to the parent group
                    return;
                }

                if (currentGroup.mType == GroupHierarchyNode.Type.ORDERED) {
                    // For ordered (A, B, C) and input A, C, B: C raises the maximum index to 2, so
                    // B at index 1 logs "B should be before C".
                    if (index < currentGroupMaxIndex) {
                        HierarchyNode nodeWithMaxIndex = currentGroup.mNodes.get(currentGroupMaxIndex);
                        mContext.logError(mContextNode, "Wrong order of IOCA commands - %s should be before %s",
                                IOCAStructureValidationHelper.typeAsString(nextId),
                                IOCAStructureValidationHelper.typeAsString(nodeWithMaxIndex.getFirstId()));
                    }

                    if (index == currentGroup.mNodes.size() - 1) {
                        currentGroupLastChildMatched = true;
                    }
                }

                currentGroupMaxIndex = Math.max(index, currentGroupMaxIndex);
                currentGroupMatches.put(found.getValue(), currentGroupMatches.getOrDefault(found.getValue(), 0) + 1);

                if (found.getValue() instanceof GroupHierarchyNode) {
                    GroupHierarchyNode nextGroup = (GroupHierarchyNode) found.getValue();

                    // go to nested group
                    queue.addFirst(nextId);
                    validateGroup(nextGroup, queue);
                }
            } else if (currentGroupLastChildMatched || isUsedByFollowingGroups(currentGroup, nextId)) {
                finishGroup(currentGroup, currentGroupMatches);
                queue.addFirst(nextId);

                // back to the parent group
                return;
            } else {
                mContext.logError(mContextNode, "Unexpected IOCA command: %s", IOCAStructureValidationHelper.typeAsString(nextId));
            }
        }

        finishGroup(currentGroup, currentGroupMatches);
    }

    /**
     * Only the direct parent is consulted; IDs that belong to groups further up are treated as
     * unexpected here.
     */
    private boolean isUsedByFollowingGroups(GroupHierarchyNode currentGroup, Integer id) {
        //TODO test with SEG
        GroupHierarchyNode parentGroup = currentGroup.mParentGroup;
        if (parentGroup != null) {
            Map.Entry<Integer, HierarchyNode> found = parentGroup.find(id);
            return found != null;
        } else {
            return false;
        }
    }

    private void finishGroup(GroupHierarchyNode currentGroup, Map<HierarchyNode, Integer> currentGroupMatches) {
        // Every child is checked, including children never matched (count 0), so missing required
        // commands are reported here.
        for (HierarchyNode node : currentGroup.mNodes) {
            int matches = currentGroupMatches.getOrDefault(node, 0);
            finishNode(node, matches);
        }
    }

    private void finishNode(HierarchyNode node, int matches) {
        // A leaf with min 0 and max MAX_VALUE can never fail this test, so only the three count
        // pairs below are described; any other pair throws.
        if (matches < node.mMinCount || matches > node.mMaxCount) {
            if (node instanceof LeafHierarchyNode) {
                LeafHierarchyNode leafNode = (LeafHierarchyNode) node;
                String expectedCount;
                if (node.mMinCount == 1 && node.mMaxCount == 1) {
                    expectedCount = "exactly once";
                } else if (node.mMinCount == 1 && node.mMaxCount == Integer.MAX_VALUE) {
                    expectedCount = "at least once";
                } else if (node.mMinCount == 0 && node.mMaxCount == 1) {
                    expectedCount = "at most once";
                } else {
                    throw new UnsupportedOperationException("Not implemented yet");
                }

                // Adds the enclosing ordered group's range, for example " between A .. C"; nothing
                // is added for an unordered parent.
                String groupName = node.mParentGroup != null && node.mParentGroup.mType == GroupHierarchyNode.Type.ORDERED
                        ? " between " + groupAsString(node.mParentGroup)
                        : "";

                mContext.logError(mContextNode, "IOCA command %s must be included %s%s, was %d times",
                        IOCAStructureValidationHelper.typeAsString(leafNode.mId), expectedCount, groupName, matches);
            } else {
                GroupHierarchyNode groupNode = (GroupHierarchyNode) node;
                // Too few matches means the group was omitted; otherwise it occurred more often
                // than its maximum allows.
                if (matches < node.mMinCount) {
                    mContext.logError(mContextNode, "IOCA command group omitted: %s", groupAsString(groupNode));
                } else {
                    mContext.logError(mContextNode, "IOCA command group not expected: %s", groupAsString(groupNode));
                }
            }
        }
    }

    /**
     * Names a group by the opening IDs of its first and last children.
     */
    private String groupAsString(GroupHierarchyNode group) {
        String begin = IOCAStructureValidationHelper.typeAsString(group.mNodes.get(0).getFirstId());
        String end = IOCAStructureValidationHelper.typeAsString(group.mNodes.get(group.mNodes.size() - 1).getFirstId());
        return begin + " .. " + end;
    }
}
