/*
 * Holds one node of a model tree: on top of the base class's type, name and id, it keeps a
 * description, an optional sort order, an optional project name and a tri-state emptiness flag.
 * When a lazy reference child is appended or inserted, a cycle check runs. It gathers this node
 * and all its ancestors, then walks the child's subtree comparing ids. On a match the child is
 * removed again and CycleDetectedException is thrown. Paths, the project name and reference status
 * are all resolved by walking parent links. acceptVisit runs a depth-first visitor that aborts as
 * soon as any callback returns false.
 */
package de.dorrevia.mtext.workbench.searchtree.modeltree;

import de.dorrevia.mtext.workbench.searchtree.editor.TreeNode;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ModelTreeNode extends AbstractModelTreeNode implements TreeNode.IDescriptionTreeNode {

    private String mDescription;

    private ModelTreeEditor.SortOrder mSortOrder;        // sort order of types

    private String mProjectName;

    /**
     * Tri-state: null means not known, which is what the four-argument constructor passes.
     */
    private Boolean mEmpty;


    public ModelTreeNode(NodeType type, String name, String description, String id, Boolean isEmpty) {
        super(type, name, id);

        mDescription = description;
        mSortOrder = null;              // sorting is disabled as default
        mProjectName = null;

        mEmpty = isEmpty;
    }


    public ModelTreeNode(NodeType type, String name, String description, String id) {
       this(type, name, description, id, null);
    }


    /**
     * The child is attached before the check and detached again if a cycle is found, so on
     * exception the tree is left as it was. Only ModelTreeNodeRefLazy children are checked. All
     * others are appended unchecked, and true is returned whenever no exception escapes.
     */
    public boolean appendChild(TreeNode childNode) {
        super.appendChild(childNode);

        if (childNode instanceof ModelTreeNodeRefLazy && detectCycle(this, childNode)) {
            removeChild(childNode);
            throw new CycleDetectedException();
        }

        return true;
    }


    /**
     * Same attach, check and detach sequence as appendChild, but at a given position.
     */
    protected boolean insertChild(TreeNode childNode, int index) {
        super.insertChild(childNode, index);

        if (childNode instanceof ModelTreeNodeRefLazy && detectCycle(this, childNode)) {
            removeChild(childNode);
            throw new CycleDetectedException();
        }

        return true;
    }


    /**
     * Walking a lazy child's subtree calls getChildren, which loads the referenced tree. That load
     * appends nodes and can itself throw CycleDetectedException, so the catch counts a cycle found
     * during loading as a cycle here too.
     */
    protected boolean detectCycle(TreeNode parent, TreeNode child) {
        try {
            // build parent set for cycle check
            HashSet<TreeNode> parentSet = new HashSet<TreeNode>();

            TreeNode node = parent;
            while (node != null) {
                parentSet.add(node);

                TreeNode selfParent = node.getParentNode();
                // Stops at a node that reports itself as its own parent as well as at null, so
                // such a node cannot make the loop spin.
                if (selfParent != node) {           // prevent endless loop
                    node = selfParent;
                } else {
                    node = null;
                }
            }

            // The set holds nodes, but isIncludedRecursively compares them only by id.
            if (isIncludedRecursively(child, parentSet)) {
                return true;
            } else {
                return false;
            }
        } catch (CycleDetectedException ex) {
            return true;
        }
    }


    /**
     * Determines, if the given child or one of its descendants has the id of one of the parentSet parents.
     */
    protected boolean isIncludedRecursively(TreeNode child, Set<TreeNode> parentSet) {
        // cycle: child is included in parent set
        Iterator<TreeNode> parentNodeIterator = parentSet.iterator();
        while (parentNodeIterator.hasNext()) {
            TreeNode node = parentNodeIterator.next();
            // Null ids never match, so id-less nodes never count as a cycle. Example: ancestors
            // with ids A and B, and a child whose grandchild has id B, returns true.
            if (node.getId() != null && child.getId() != null && node.getId().equals(child.getId())) {
                return true;
            }
        }

        List<TreeNode> children = child.getChildren();
        Iterator<TreeNode> childIterator = children.iterator();
        while (childIterator.hasNext()) {
            TreeNode childOfChild = childIterator.next();
            if (isIncludedRecursively(childOfChild, parentSet)) {
                return true;
            }
        }

        return false;
    }


    public ModelTreeNode[] childrenToArray() {
        // toArray throws ArrayStoreException if any child is not a ModelTreeNode.
        ModelTreeNode[] result =  (ModelTreeNode[])getChildren().toArray(new ModelTreeNode[getChildCount()]);
        return result;
    }


    public String getDescription() {
        return mDescription;
    }


    public void setDescription(String description) {
        mDescription = description;
    }


    public ModelTreeEditor.SortOrder getSortOrder() {
        return mSortOrder;
    }


    public void setSortOrder(ModelTreeEditor.SortOrder sortOrder) {
        mSortOrder = sortOrder;
    }


    public String toString() {
        String pattern = "ModelTreeNode(type = \"{0}\" id = \"{1}\" name = \"{2}\")";
        String msg = MessageFormat.format(pattern, getType(), getId(), getName());
        return msg;
    }


    /**
     * Returns -1 for a node without a parent, and also when indexOf does not find this node among
     * its parent's children.
     */
    public int getIndex() {
        TreeNode parentNode = getParentNode();
        if (parentNode == null) {
            return -1;          // root node
        }

        int indexOf = parentNode.getChildren().indexOf(this);
        return indexOf;
    }


    /**
     * @return path path delimiter '/'
     */
    public String getPath() {
        // For root "r" > "a" > "b", calling b.getPath() recurses up to r, then appends "/r", "/a"
        // and "/b", giving "/r/a/b".
        StringBuffer sb = new StringBuffer();
        path(sb, null);
        return sb.toString();
    }


    /**
     * @param pathRoot
     * @return path return path starting after pathRoot (delimiter '/')
     */
    public String getPath(ModelTreeNode pathRoot) {
        // With pathRoot r in the tree r > a > b, b.getPath(r) gives "a/b": the recursion stops
        // below r, and the first segment gets no slash. Called on pathRoot itself, it gives an
        // empty string.
        StringBuffer sb = new StringBuffer();
        path(sb, pathRoot);
        return sb.toString();
    }


    private void path(StringBuffer sb, ModelTreeNode pathRoot) {
        if (equals(pathRoot)) {
            // ModelTreeNode root equals pathRoot: build path upto this node now.
            return;
        }
        ModelTreeNode parent = (ModelTreeNode)getParentNode();
        if (parent != null) {
            // Recurse upward unless the parent is the path root, whose name must not appear in the
            // result.
            if (pathRoot != null && !pathRoot.equals(parent) || pathRoot == null) {
                parent.path(sb, pathRoot);
            }
        }

        // The segment directly under pathRoot is written without a leading slash.
        if (pathRoot == null || !pathRoot.equals(parent)) {
            sb.append('/');
        }

        sb.append(getName());
    }


    protected void setProjectName(String projectName) {
        mProjectName = projectName;
    }


    /**
     * @return String returns the project name of this node, otherwise the project name of its parent
     */
    public String getProjectName() {
        // An explicit name, which ModelTreeNodeRefLazy sets from its reference path, wins.
        // Otherwise the nearest ancestor with one supplies it, and null is returned if none does.
        // The parent cast requires a ModelTreeNode parent.
        if (mProjectName != null) {
            return mProjectName;
        } else {
            return getParentNode() == null ? null : ((ModelTreeNode)getParentNode()).getProjectName();
        }
    }


    /**
     * A false from startVisit skips the children and endVisit. A false from any child stops the
     * remaining siblings, skips this node's endVisit and propagates false upward, aborting the
     * whole traversal.
     */
    public boolean acceptVisit(IModelTreeVisitor visitor) {
        boolean result = visitor.startVisit(this);
        if (result) {
            Iterator<TreeNode> it = getChildren().iterator();
            while (it.hasNext()) {
                result = ((ModelTreeNode)it.next()).acceptVisit(visitor);
                if (result == false) {
                    break;
                }
            }
            if (result) {
                result = visitor.endVisit(this);
            }
            return result;
        } else {
            return result;
        }
    }


    public boolean isFolder() {
        if (NodeType.folder == getType()) {
            return true;
        }
        return false;
    }


    /**
     * A root is a folder whose parent is a document that is not a reference node.
     */
    public boolean isRoot() {
        if (NodeType.folder == getType() && getParentNode() != null
                && getParentNode().getType() == NodeType.document
                && ((ModelTreeNode)getParentNode()).isReferenceNode() == false) {      // root folder is document child
            return true;
        }
        return false;
    }


    /**
     * Starts at this node if it is a root, otherwise at its parent. It climbs until it reaches a
     * root or a reference node, returns whether the node it stopped on is a reference node, and
     * returns false if it runs out of parents first.
     */
    public boolean isReferenced() {
        ModelTreeNode node = this;
        if (!node.isRoot()) {
            node = (ModelTreeNode)getParentNode();
            if (node == null) {
                return false;
            }
        }
        while (!node.isRoot() && !node.isReferenceNode()) {
            node = (ModelTreeNode)node.getParentNode();
            if (node == null) {
                return false;
            }
        }
        return node.isReferenceNode();
    }


    /**
     * Project name and parent are not copied. Children are copied recursively through appendChild,
     * so lazy reference children pass the cycle check against the new, detached copy.
     */
    public ModelTreeNode deepCopy() {
        ModelTreeNode result = new ModelTreeNode(getType(), getName(), getDescription(), getId(), isEmpty());
        result.setSortOrder(getSortOrder());
        int size = getChildCount();
        for (int i = 0; i < size; ++i) {
            ModelTreeNode child = (ModelTreeNode)getChild(i);
            result.appendChild(child.deepCopy());
        }
        return result;
    }


    /**
     * Returns the first direct child whose type equals the given one. It returns null for a null
     * type or when no child matches.
     */
    public TreeNode getChildByType(NodeType type) {
        if (type == null) {
            return null;
        }
        int size = getChildCount();
        for (int i = 0; i < size; ++i) {
            TreeNode data = getChild(i);
            if (data != null && type.equals(data.getType())) {
                return data;
            }
        }
        return null;
    }


    public void setEmpty(Boolean empty) {
        mEmpty = empty;
    }


    public Boolean isEmpty() {
        return mEmpty;
    }

}
