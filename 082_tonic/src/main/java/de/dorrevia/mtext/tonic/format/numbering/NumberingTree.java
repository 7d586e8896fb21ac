package de.dorrevia.mtext.tonic.format.numbering;

import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.element.ElementException;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.LevelDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.TextDefinition;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;

/**
 * One tree per numbering. The root is level 0 and has no par, and each node's level is its depth,
 * from 1 to 9.
 */
public class NumberingTree {
    private static final int DEFAULT = 1;

    private final Numbering mNumbering;
    private final Levels mLevels;
    private final NumberingTreeNode mRoot;

    private class NumberingTreeNode {
        int mValue = DEFAULT;
        int mLevel;
        Par mPar;
        List<NumberingTreeNode> mChildren;
        NumberingTreeNode mParent;
        /**
         * The par is matched by identity and the instance path by equals, so one Par can occur
         * once per instance path.
         */
        Object mInstancePath;

        NumberingTreeNode addChild(Par par, PartInstancePath instancePath, Level level) {
            NumberingTreeNode node = new NumberingTreeNode();
            node.mLevel = mLevel + 1;
            node.mParent = this;
            node.mPar = par;
            node.mInstancePath = instancePath;
            // The value is computed before the node is added, so the last existing child is the
            // previous sibling. Reversing these steps would make the node count from itself.
            node.mValue = getNextChildValue(level, this);
            if (mChildren == null) {
                mChildren = new ArrayList<>(5);
            }
            mChildren.add(node);
            return node;
        }

        /**
         * Find a direct matching child for the same par
         */
        NumberingTreeNode find(Par par, PartInstancePath instancePath) {
            if (mChildren != null) {
                for (NumberingTreeNode child : mChildren) {
                    if (child.mPar == par && Objects.equals(child.mInstancePath, instancePath)) {
                        return child;
                    }
                }
            }
            return null;
        }
    }

    NumberingTree(Numbering numbering) {
        mNumbering = numbering;
        mLevels = numbering.getStyle().getLevels();
        mRoot = new NumberingTreeNode();
    }

    public Numbering getNumbering() {
        return mNumbering;
    }

    public Levels getLevels() {
        return mLevels;
    }

    /**
     * Register a new numbering in the tree and return the
     * formatted numbering values this particular number
     * represents.
     * @param par The PAR instance to register
     * @param level The level to register
     * @param levelsToGetValuesFrom The levels in a LinkedList that must be retrieved. We need this feature to be able
     *                              to resolve something like %1.%2.%3 when the current number is on level 3,
     *                              but the current level to format is on level 2 and 3.
     * @return the formatted values of the requested levels, "?" for levels that could not be resolved
     */
    List<String> registerPar(Par par, PartInstancePath instancePath, Level level, List<Integer> levelsToGetValuesFrom) {
        int number = level.getNumber();
        // Only levels 1 to 9 are accepted. Otherwise one "?" is returned per requested level, so
        // the caller's pattern still gets the number of values it expects.
        if (number < 1 || number > 9) {
            ElementException.globalHandler(new ElementException(par, "Numbering level out of range: " + number, "LEVEL_PROPERTY"));
            String[] values = new String[levelsToGetValuesFrom.size()];
            Arrays.fill(values, "?");
            return Arrays.asList(values);
        }
        LinkedList<String> values = new LinkedList<>();
        // This works on a copy, so polling never changes the caller's list.
        LinkedList<Integer> levels = new LinkedList<>(levelsToGetValuesFrom);

        // We can have leading zeros!
        // But they are never actually needed since the leading zeros will not occur between
        // two valid values.
        while (!levels.isEmpty() && levels.peek() < 1) {
            values.add("?");
            levels.poll();
        }

        NumberingTreeNode node = findByPar(par, instancePath, mRoot, number);
        if (node == null) {
            // Par not yet registered. Do this now and scan the levels to register on the fly.
            registerParRecursive(par, instancePath, level, levels, values, 0, mRoot);
        } else {
            // Par is already registered.
            // Take the needed levels from its parents
            int leading = values.size();
            // Requested levels deeper than the node stay unresolved at the end.
            while (!levels.isEmpty() && levels.peekLast() > node.mLevel) {
                values.add("?");
                levels.pollLast();
            }
            while (node != null && !levels.isEmpty()) {
                // Walking up lowers the node level, so the deepest level still requested is
                // matched first.
                if (node.mLevel == levels.peekLast()) {
                    values.add(leading, getFormattedValue(node, node.mLevel));
                    levels.pollLast();
                }
                node = node.mParent;
            }
        }

        // Now we have to fill in some unanalyzable values.
        for (int i = 0; i < levels.size(); i++) {
            // Levels that could not be resolved.
            values.add("?");
        }

        return values;
    }

    /**
     * This is the main workhorse to register every PAR (no matter what level) down to a new level.
     *
     * @param par the Par to register (or null to register a placeholder for an intermediate level)
     * @param instancePath The path identifying the instance of the par
     * @param level new level for this PAR
     * @param levelsToGetValuesFrom The levels in a LinkedList that must be retrieved. We need this feature to be able
     *                              to resolve something like %1.%2.%3 when the current number is on level 3,
     *                              but the current level to format is on level 2 and 3.
     * @param values The value list, filled in place so the list is not duplicated on each recursion level.
     * @param thisLevelNumber level we analyze now
     * @param thisNode analyzed node of this level
     */
    private void registerParRecursive(Par par, PartInstancePath instancePath, Level level, Queue<Integer> levelsToGetValuesFrom, List<String> values, int thisLevelNumber, NumberingTreeNode thisNode) {
        // The recursion starts at the root with level 0 and goes down one level per call, until it
        // reaches the parent level of the par.
        assert level.getNumber() > thisLevelNumber;

        // Requested levels are consumed from the front as the recursion descends, which relies on
        // the list being in ascending order.
        if (!levelsToGetValuesFrom.isEmpty() && thisLevelNumber == levelsToGetValuesFrom.peek()) {
            // Retrieve text for this level
            values.add(getFormattedValue(thisNode, thisLevelNumber));
            levelsToGetValuesFrom.poll();
        }

        if (level.getNumber() == thisLevelNumber + 1) {
            // Got a child?
            NumberingTreeNode finalNode = thisNode.find(par, instancePath);
            if (finalNode == null) {
                // no, add a new child for this PAR
                finalNode = thisNode.addChild(par, instancePath, level);
            }

            if (!levelsToGetValuesFrom.isEmpty() && thisLevelNumber + 1 == levelsToGetValuesFrom.peek()) {
                // Retrieve text for this level
                values.add(getFormattedValue(finalNode, thisLevelNumber + 1));
                levelsToGetValuesFrom.poll();
            }
        } else {
            // Missing intermediate levels get placeholder nodes with a null par, numbered by their
            // own level definition. For example, a first par on level 3 in an empty tree creates
            // placeholders on levels 1 and 2.
            if (thisNode.mChildren == null || thisNode.mChildren.isEmpty()) {
                // There are no child elements. Ensure there are child elements up to the level we need them.
                Level nextLevel = mLevels.getLevel(thisLevelNumber + 1);
                NumberingTreeNode nextNode = thisNode.addChild(null, null, nextLevel);
                registerParRecursive(par, instancePath, level, levelsToGetValuesFrom, values, thisLevelNumber + 1, nextNode);
            } else {
                // The PAR lies further down the tree: continue with the last child of this level.
                int nextNodeIndex = thisNode.mChildren.size() - 1;
                NumberingTreeNode nextNode = thisNode.mChildren.get(nextNodeIndex);
                registerParRecursive(par, instancePath, level, levelsToGetValuesFrom, values, thisLevelNumber + 1, nextNode);
            }
        }
    }

    /**
     * Levels that are not text definitions format as "". The pattern is not applied here; only the
     * bare value is converted.
     */
    private String getFormattedValue(NumberingTreeNode thisNode, int thisLevelNumber) {
        Level thisLevel = mLevels.getLevel(thisLevelNumber);
        LevelDefinition thisLevelDefinition = thisLevel.getDefinition();
        if (thisLevelDefinition instanceof TextDefinition) {
            NumberingFormat format = ((TextDefinition) thisLevelDefinition).getFormat();
            return NumberingValueConverter.convert(format, null, thisNode.mValue);
        } else {
            return "";
        }
    }

    /**
     * Depth-first, and the first match in child order wins. With maxLevel 2 the nodes inspected
     * are those on levels 1 to 3.
     */
    private NumberingTreeNode findByPar(Par par, PartInstancePath instancePath, NumberingTreeNode node, int maxLevel) {
        if (node.mChildren == null) {
            return null;
        }

        for (NumberingTreeNode child : node.mChildren) {
            if (par == child.mPar && Objects.equals(instancePath, child.mInstancePath)) {
                return child;
            }
            if (node.mLevel < maxLevel && child.mChildren != null) {
                NumberingTreeNode result = findByPar(par, instancePath, child, maxLevel);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Get next value for a certain level to register.
     *
     * @param level The level to register
     * @param parent The parent to get the numbering item from
     * @return the next value based on restart and position indicated by level and parent
     */
    private int getNextChildValue(Level level, NumberingTreeNode parent) {
        assert parent != null;

        LevelDefinition definition = level.getDefinition();
        if (!(definition instanceof TextDefinition)) {
            return DEFAULT;
        }
        TextDefinition textDefinition = (TextDefinition) definition;
        // Once a parent has children, the next value is the last sibling plus 1, whatever the
        // restart setting.
        if (parent.mChildren != null && !parent.mChildren.isEmpty()) {
            // A child for it? If yes we can increment its value (as children values always increment, also in restart mode)
            int lastItemIndex = parent.mChildren.size() - 1;
            return parent.mChildren.get(lastItemIndex).mValue + 1;
        } else {
            // With restart value -1, the first child of any parent gets the start value.
            if (textDefinition.getRestartValue() == -1) {
                // No restart at all independent from levels
                return textDefinition.getStartValue();
            }

            // Case where we did not find a subitem for this parent. This can occur in case we have something like this:
            // 1. a.
            // 2. b. <- new PAR
            //
            // On second level there can be no previous PAR at all.
            // or
            // 1. a. <- parent
            // 1.1 hallo
            // 1.2 welt
            // 2. b. <- new PAR
            //    1.3 <- PAR to register that continues the numbering on this level.
            // So in fact, there is no matching previous entry for the parent.
            // We are in restart mode and have to get the last numbering item from the tree above us on this level.
            NumberingTreeNode lastOnLevel = findLastOnLevel(parent, level.getNumber(), textDefinition.getRestartValue());
            if (lastOnLevel == null) {
                return textDefinition.getStartValue();
            } else {
                return lastOnLevel.mValue + 1;
            }
        }
    }

    /**
     * @param restartThreshold the search starts at the first ancestor (or the node itself) whose level is not above it
     */
    private NumberingTreeNode findLastOnLevel(NumberingTreeNode node, int targetLevel, int restartThreshold) {
        NumberingTreeNode topParent = node;
        // This climbs to the nearest ancestor, or the node itself, whose level is at most the
        // restart value.
        while (topParent != null && topParent.mLevel > restartThreshold) {
            topParent = topParent.mParent;
        }
        return findLastOnLevel(topParent, targetLevel);
    }

    /**
     * @param node a parent of the target node somewhere down the tree
     * @return the last node on the target level
     */
    private NumberingTreeNode findLastOnLevel(NumberingTreeNode node, int level) {
        if (node.mLevel == level) {
            return node;
        }
        if (node.mChildren == null || node.mChildren.isEmpty()) {
            // No nodes below this one.
            return null;
        }
        // Children are searched from the last one backwards, so the most recently added node on
        // that level is found, placeholders included.
        for (int i = node.mChildren.size() - 1; i >= 0; i--) {
            NumberingTreeNode result = findLastOnLevel(node.mChildren.get(i), level);
            if (result != null) {
                return result;
            }
        }

        return null;
    }
}
