/*
 * Represents a simple XPath location path as a chain of nodes, one per step, each linked to at
 * most one parent and one child. The static valueOf hands the string to the nested Parser, which
 * cuts off one step at a time, builds a node for it and links it below the node built before,
 * returning the first node of the chain. The path builders then walk this chain: getSimplePath and
 * getConditionPath go down from the called node through its children, getNodePath climbs to the
 * root and comes back down, and toXPathString renders the node alone.
 */
package de.dorrevia.mtext.workbench.datamapping.model;

import de.dorrevia.mtext.util.StringUtilities;

public class PathModelNode {

    private String _NodeName;

    private String _XPathExpression;

    /**
     * Axis of the step; the child axis is the default and is left out when toXPathString renders
     * the step.
     */
    private PathAxisType _Axis = PathAxisType.child;
    private NodeType _NodeType;
    private boolean _AbsolutePath;
    /**
     * Set when the step began with "//", meaning it matches on all levels below the previous step.
     */
    private boolean _AllLevel;

    /**
     * Predicate text without its outer brackets; several predicates such as "[1][2]" are kept as
     * "1][2", so wrapping them in one pair of brackets restores them.
     */
    private String               _Condition;

    /**
     * Parent and child form a doubly linked list, not a tree: a node has at most one child, and
     * setParent and appendChild keep both links in step.
     */
    private PathModelNode _Parent;
    private PathModelNode _Child;

    // ---------------------------------------------------------------------------------------------------------------

    private String _XPathExpressionWithioutCondition;

    // ---------------------------------------------------------------------------------------------------------------

    public PathModelNode() {
    }

    public String toXPathString() {
        StringBuffer buffer = new StringBuffer();

        if (!_Axis.equals(PathAxisType.child)) {
            String xpathText = _Axis.toXPathText();
            buffer.append(xpathText).append("::");
        }

        if (NodeType.ATTRIBUTE.equals(_NodeType)) {
            buffer.append('@');
        }

        buffer.append(_NodeName);

        // Conditions of only whitespace are dropped, so no empty "[]" is emitted.
        if (!StringUtilities.isEmptyWithIgnoreWhiteSpace(_Condition)) {
            buffer.append('[').append(_Condition).append(']');
        }

        String string = buffer.toString();
        return string;
    }

    /**
     * Returns the first node of the parsed chain, or null when the path yields no step.
     */
    public static PathModelNode valueOf(String path) {
        Parser parser = new Parser(path);
        PathModelNode pathModelNode = parser.parse();
        return pathModelNode;
    }

    public PathModelNode getParent() {
        return this._Parent;
    }

    /**
     * Detaches this node from its old parent, then links it under the new one; any child the new
     * parent already had is cut off through a recursive setParent(null), so the chain stays
     * single. Passing null only detaches this node.
     */
    protected void setParent(PathModelNode pathModelNode) {
        if (this._Parent != null) {
            this._Parent._Child = null;
        }
        this._Parent = pathModelNode;

        if (pathModelNode != null) {
            if (pathModelNode._Child != null) {
                PathModelNode pathModelNodeParent = pathModelNode._Child;
                pathModelNodeParent.setParent(null);
            }
            pathModelNode._Child = this;
        }
    }

    public PathModelNode getChild() {
        return this._Child;
    }

    protected void setChild(PathModelNode pathModelNode) {
        this._Child = pathModelNode;
    }

    /**
     * Parser state: mProcessPath holds the unparsed rest of the path, _Parent the last node built,
     * _Root the first node of the result, and parseXPath writes mEndOfPart to tell valueOfPart
     * where the next step starts.
     */
    private static class Parser {
        private String _Path;
        private String mProcessPath;
        private PathModelNode _Parent;
        private PathModelNode _Root;
        private int mEndOfPart;

        Parser(String path) {
            this._Path = path;
        }

        public PathModelNode parse() {
            this._Root = null;
            this._Parent = null;

            this.mProcessPath = this._Path;
            while (!StringUtilities.isEmpty(this.mProcessPath)) {
                this._Parent = valueOfPart(this._Parent);
                if (this._Root == null) {
                    this._Root = this._Parent;
                }
            }
            return this._Root;
        }

        /**
         * Handles one step: "/../" and "/./" only move the current position without creating a
         * node, and any other step is parsed into a new node linked below parent.
         */
        private PathModelNode valueOfPart(PathModelNode parent) {

            // Stripping three characters keeps the slash that starts the next step, so "/../c"
            // continues as "/c". For "/a/b/../c" the parent becomes a again, and the later
            // setParent call on c cuts b off, leaving the chain a, c.
            if (this.mProcessPath.startsWith("/../")) {
                this.mProcessPath = this.mProcessPath.substring(3);
                if (parent == null) {
                    return null;
                }
                PathModelNode parentOfParent = parent.getParent();
                if (parentOfParent == null) {
                    // Going above the first node leaves no parent, so the next parsed step becomes
                    // the new root.
                    this._Root = null;
                }
                return parentOfParent;
            }

            if (this.mProcessPath.startsWith("/./")) {
                // Stripping two characters keeps the next step's slash; the current parent stays
                // as it is.
                this.mProcessPath = this.mProcessPath.substring(2);
                return parent;
            }

            PathModelNode result = parseXPath(this.mProcessPath);

            // Linking here also replaces any child the parent had, which is how a step after
            // "/../" takes the place of the dropped one.
            result.setParent(parent);

            if (this.mEndOfPart >= 0) {
                this.mProcessPath = this.mProcessPath.substring(this.mEndOfPart);
            }
            else {
                this.mProcessPath = "";
            }

            return result;
        }

        /**
         * Parses the leading step of xpath into an unlinked node and stores in mEndOfPart where
         * the step ends, or -1 if it runs to the end of the string. The prefix decides the
         * absolute and all-level flags and, for wildcard and parent steps, a fixed node name;
         * axis, name and condition are then found by comparing the positions of "::", "[" and the
         * next "/".
         */
        private PathModelNode parseXPath(String xpath) {
            String xpathProcess = xpath;
            boolean absolute = false;
            boolean allLevel = false;
            String nodeName = null;
            String axis = null;

            int indexOfStartExpression = 0;

            if (xpath.startsWith("//*")) {
                indexOfStartExpression = 2;
                absolute = true;
                allLevel = true;
                nodeName = "*";
            }
            else if (xpath.startsWith("/../")) {
                indexOfStartExpression = 3;
                absolute = true;
                allLevel = false;
                nodeName = "..";
            }
            else if (xpath.startsWith("/*")) {
                indexOfStartExpression = 1;
                absolute = true;
                allLevel = false;
                nodeName = "*";
            }
            else if (xpath.startsWith("//")) {
                indexOfStartExpression = 2;
                absolute = true;
                allLevel = true;
            }
            else if (xpath.startsWith("/")) {
                indexOfStartExpression = 1;
                absolute = true;
                allLevel = false;
            }

            // All searches start after the leading slashes, so this step's own slash is not taken
            // for the start of the next step.
            int indexOfAxisEnd = xpath.indexOf("::", indexOfStartExpression);
            int indexOfConditionBegin = xpath.indexOf("[", indexOfStartExpression);
            int indexOfConditionEnd = -1;
            int indexOfSlash = xpath.indexOf("/", indexOfStartExpression);

            // An axis only counts if its "::" lies before the next slash and before any predicate,
            // so "::" in a later step or inside a condition is ignored.
            boolean containsAxis = indexOfAxisEnd >= 0
                    && indexLessThan(indexOfAxisEnd, indexOfSlash)
                    && indexLessThan(indexOfAxisEnd, indexOfConditionBegin);

            boolean containsCondition = indexOfConditionBegin >= 0
                    && indexLessThan(indexOfConditionBegin, indexOfSlash);

            // The next slash is searched again after the closing bracket, since a slash inside a
            // predicate such as "[a/b]" does not end the step.
            if (containsCondition) {
                indexOfConditionEnd = indexOfConditionEnd(xpathProcess, indexOfConditionBegin);
                indexOfSlash = xpath.indexOf("/", indexOfConditionEnd);
            }

            boolean containsSlash = indexOfSlash >= 0;

            int indexOfExpressionEnd = -1;

            String condition = null;
            NodeType nodeType = NodeType.UNKNOWN;
            int startExpression;
            String expression = null;
            String expressionWithoutCondition = null;

            if (nodeName == null && containsAxis) {
                axis = xpath.substring(indexOfStartExpression, indexOfAxisEnd);
            }

            if (nodeName != null && containsSlash) {
                indexOfExpressionEnd = indexOfSlash;
            }

            // The node name ends at the predicate, else at the next slash, else at the end of the
            // string; a leading "@" marks an attribute and is removed from the name.
            if (nodeName == null) {
                int startIndex;
                if (containsAxis) {
                    startIndex = indexOfAxisEnd + 2;
                }
                else {
                    startIndex = indexOfStartExpression;
                }

                if (containsCondition) {
                    nodeName = xpath.substring(startIndex, indexOfConditionBegin);
                    indexOfExpressionEnd = indexOfConditionBegin;
                }
                else if (containsSlash) {
                    nodeName = xpath.substring(startIndex, indexOfSlash);
                    indexOfExpressionEnd = indexOfSlash;

                }
                else {
                    nodeName = xpath.substring(startIndex);
                    indexOfExpressionEnd = -1;
                }

                if (nodeName.startsWith("@")) {
                    nodeType = NodeType.ATTRIBUTE;
                    nodeName = nodeName.substring(1);
                }
                else {
                    nodeType = NodeType.ELEMENT;
                }

            }

            // With a closed predicate the step ends just after its "]"; an unclosed one takes the
            // rest of the string as condition. In "/b[@x='1']/c" the condition is "@x='1'" and the
            // step ends at index 10, the slash before c.
            if (containsCondition) {
                if (indexOfConditionEnd > 0) {
                    condition = xpath.substring(indexOfConditionBegin + 1, indexOfConditionEnd);
                    indexOfExpressionEnd = indexOfConditionEnd + 1;
                }
                else {
                    condition = xpath.substring(indexOfConditionBegin + 1);
                    indexOfExpressionEnd = -1;
                }
            }

            if (xpath.startsWith("/")) {
                startExpression = 0;
            }
            else {
                startExpression = 0;
            }

            // The expression keeps leading slashes, axis and predicate, e.g. "/b[@x='1']", so
            // joining the expressions of a chain rebuilds the path.
            if (indexOfExpressionEnd >= 0) {
                expression = xpath.substring(startExpression, indexOfExpressionEnd);
                this.mEndOfPart = indexOfExpressionEnd;
            }
            else {
                expression = xpath.substring(startExpression);
                this.mEndOfPart = -1;
            }

            // For the example above this is "/b"; getConditionPath later reattaches the condition
            // to it.
            if (containsCondition) {
                expressionWithoutCondition = xpath.substring(startExpression, indexOfConditionBegin);
            }
            else {
                expressionWithoutCondition = expression;
            }

            PathAxisType axisType = PathAxisType.valueOfAxisName(axis);

            PathModelNode result = new PathModelNode();

            result._AbsolutePath = absolute;
            result._AllLevel = allLevel;
            result._Axis = axisType;
            result._NodeType = nodeType;
            result._NodeName = nodeName;
            result._Condition = condition;
            result._XPathExpression = expression;
            result._XPathExpressionWithioutCondition = expressionWithoutCondition;

            return result;
        }

        /**
         * A negative index means not found and is never less; a negative limit means there is no
         * limit, so any found index counts as less.
         */
        private boolean indexLessThan(int index, int limit) {
            if (index >= 0 && (index < limit || limit < 0)) {
                return true;
            }
            else {
                return false;
            }
        }

        /**
         * Finds the "]" closing the predicate opened at conditionStartPos by counting bracket
         * depth. Predicates directly following each other are taken as one, so for "b[1][2]/c" the
         * result is 6, the "]" after 2. Returns -1 when the brackets never balance.
         */
        private int indexOfConditionEnd(String xpathCondition, int conditionStartPos) {
            int level = 1;
            int pos = conditionStartPos + 1;
            int length = xpathCondition.length();
            while (pos < length) {
                char charAt = xpathCondition.charAt(pos);
                switch (charAt) {
                    case '[':
                        level++;
                        break;
                    case ']':
                        level--;
                        if (level == 0 && (pos + 1) < length) {
                            char nextChar = xpathCondition.charAt(pos + 1);
                            if (nextChar == '[') {
                                // another condition follows
                            }
                            else {
                                return pos;
                            }
                        }
                        break;

                    default:
                        break;
                }
                pos++;
            }
            if (level == 0) {
                return pos - 1;
            }
            else {
                return -1;
            }
        }

    }

    /**
     * Joins the names of this node and its children, dropping axes and conditions; a slash is
     * written before every node that is absolute or has a parent, so "/a/b[1]" gives "/a/b".
     */
    public String getSimplePath() {
        StringBuffer buffer = new StringBuffer();
        simplePath(buffer);
        String string = buffer.toString();
        return string;
    }

    private void simplePath(StringBuffer buffer) {
        if (this._AbsolutePath || this._Parent != null) {
            buffer.append('/');
        }
        if (NodeType.ATTRIBUTE.equals(this._NodeType)) {
            buffer.append('@');
        }
        buffer.append(this._NodeName);
        if (this._Child != null) {
            this._Child.simplePath(buffer);
        }
    }

    /**
     * Rebuilds the path from this node downward out of each node's expression without condition
     * plus its current condition, so conditions changed through setCondition show up in the
     * result.
     */
    public String getConditionPath() {
        StringBuffer buffer = new StringBuffer();
        conditionPath(buffer);
        String string = buffer.toString();
        return string;
    }

    private void conditionPath(StringBuffer buffer) {
        buffer.append(this._XPathExpressionWithioutCondition);

        if (!StringUtilities.isEmpty(this._Condition)) {
            // A condition that already carries its brackets is appended as it is, so it is not
            // wrapped twice.
            if (this._Condition.startsWith("[")) {
                buffer.append(this._Condition);
            }
            else {
                buffer.append("[").append(this._Condition).append("]");
            }
        }

        if (this._Child != null) {
            this._Child.conditionPath(buffer);
        }

    }

    public String getXPathExpression() {
        return this._XPathExpression;
    }

    public PathAxisType getAxis() {
        return this._Axis;
    }

    public NodeType getNodeType() {
        return this._NodeType;
    }

    public boolean isAbsolutePath() {
        return this._AbsolutePath;
    }

    public String getNodeName() {
        return this._NodeName;
    }

    public String getCondition() {
        return this._Condition;
    }

    /**
     * Outer brackets are stripped, so "[1]" is stored as "1"; a null condition makes startsWith
     * throw a NullPointerException.
     */
    public void setCondition(String condition) {
        if (condition.startsWith("[")) {
            condition = condition.substring(1, condition.length() - 1);
        }
        this._Condition = condition;
    }

    public boolean isAllLevel() {
        return this._AllLevel;
    }

    public void setAllLevel(boolean allLevel) {
        this._AllLevel = allLevel;
    }

    @Override
    public String toString() {
        return "PathModelNode(" + this._NodeName + ", type=" + this._NodeType + ", condition=" + this._Condition + ")";
    }

    public String getXPathExpressionWithioutCondition() {
        return this._XPathExpressionWithioutCondition;
    }

    public void setXPathExpressionWithioutCondition(String pathExpressionWithioutCondition) {
        this._XPathExpressionWithioutCondition = pathExpressionWithioutCondition;
    }

    /**
     * Joins the stored expressions from the root down to this node, so it includes ancestors and
     * ignores children: node b of "/a/b/c" gives "/a/b".
     */
    public String getNodePath() {
        StringBuffer buffer = new StringBuffer();
        nodePath(buffer);
        String string = buffer.toString();
        return string;
    }

    private void nodePath(StringBuffer buffer) {
        PathModelNode parent = getParent();
        if (parent != null) {
            parent.nodePath(buffer);
        }

        String pathExpression = getXPathExpression();
        buffer.append(pathExpression);
    }

    /**
     * Unlike setParent, refuses to replace links: throws a RuntimeException if this node already
     * has a child or the new one already has a parent.
     */
    public void appendChild(PathModelNode child) {
        if (this._Child != null || child._Parent != null) {
            throw new RuntimeException();
        }
        this._Child = child;
        child._Parent = this;
    }

    /**
     * Follows the child links to the last node of the chain; returns this node when it has no
     * child.
     */
    public PathModelNode getListChild() {
        if (this._Child == null) {
            return this;
        }

        PathModelNode listChild = this._Child.getListChild();
        return listChild;
    }

    public PathModelNode getRoot() {
        if (this._Parent == null) {
            return this;
        }
        PathModelNode root = this._Parent.getRoot();
        return root;
    }

}
