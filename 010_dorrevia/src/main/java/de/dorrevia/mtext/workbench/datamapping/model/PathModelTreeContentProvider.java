/*
 * Lets a JFace tree viewer show a parsed path chain: the input's model root is the only top-level
 * element, and each node's one child is its only tree child, so the tree is a single branch. The
 * same object also supplies labels and icons, while its font and listener methods do nothing.
 */
package de.dorrevia.mtext.workbench.datamapping.model;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;

import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class PathModelTreeContentProvider implements ITreeContentProvider, ILabelProvider, IFontProvider {

    @Override
    public Object[] getElements(Object inputElement) {
        // The input must be a PathModelInput; any other input makes the cast throw a
        // ClassCastException.
        Object[] elements = new Object[] {((PathModelInput) inputElement).getModelRoot()};
        return elements;
    }

    @Override
    public Font getFont(Object element) {
        return null;
    }

    @Override
    public Object[] getChildren(Object parentElement) {

        if (parentElement == null) {
            return new Object[0];
        }
        if (!(parentElement instanceof PathModelNode)) {
            return new Object[0];
        }

        PathModelNode parentPathModelNode = (PathModelNode) parentElement;
        // At most one child is returned, because a path node links to just one child.
        PathModelNode child = parentPathModelNode.getChild();

        if (child != null) {
            return new Object[] {child};
        }

        return new Object[0];
    }

    @Override
    public Image getImage(Object element) {

        Image image = null;
        if (element == null) {
            return image;
        }
        if (!(element instanceof PathModelNode)) {
            return image;
        }

        PathModelNode pathModelNode = (PathModelNode) element;
        NodeType nodeType = pathModelNode.getNodeType();
        // Nodes of type UNKNOWN, such as the "*" and ".." steps the parser builds, get no icon.
        if (nodeType == NodeType.ATTRIBUTE) {
            image = DataMappingPlugin.getImage("icons/attribute_obj.gif");
        }
        else if (nodeType == NodeType.ELEMENT) {
            image = DataMappingPlugin.getImage("icons/element_obj.gif");
        }

        return image;
    }

    @Override
    public Object getParent(Object element) {
        if (element == null) {
            return null;
        }
        if (!(element instanceof PathModelNode)) {
            return null;
        }

        PathModelNode pathModelNode = (PathModelNode) element;
        return pathModelNode.getParent();
    }

    @Override
    public String getText(Object element) {
        String result = "";
        if (element == null) {
            return result;
        }
        if (!(element instanceof PathModelNode)) {
            return result;
        }

        PathModelNode pathModelNode = (PathModelNode) element;
        // The label is the node name, prefixed with "@" for attributes and followed by "*" when
        // the node carries a condition; an attribute "id" with condition "1" shows as "@id*".
        result = pathModelNode.getNodeName();

        if (NodeType.ATTRIBUTE.equals(pathModelNode.getNodeType())) {
            result = "@" + result;
        }
        if (!StringUtilities.isEmpty(pathModelNode.getCondition())) {
            result += "*";
        }

        return result;
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    @Override
    public void addListener(ILabelProviderListener listener) {
    }

    @Override
    public boolean hasChildren(Object element) {

        if (element == null) {
            return false;
        }
        if (!(element instanceof PathModelNode)) {
            return false;
        }

        PathModelNode pathModelNode = (PathModelNode) element;
        if (pathModelNode.getChild() != null) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public boolean isLabelProperty(Object element, String property) {
        // Labels are never reported as stale when a property changes.
        return false;
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {
    }

    @Override
    public void dispose() {
    }

}
