/*
 * Renders a DOM subtree as indented, read-only text. getValue walks the subtree with a fresh
 * CompoundTreeVisitor. The visitor writes a "label (" opener for each node with a compound editor,
 * one entry for each node the subclass accepts via isItem, and a closing ")" in endNodeVisit.
 * Depth comes from a stack of open compound declarations: each level adds getIndent(), and each
 * entry after the first is preceded by getItemDelim(). Values cannot be changed through this
 * provider, because doChangeValue throws and isValid accepts anything. Subclasses choose the items
 * and may override the prefix, postfix, item text, delimiter and indent.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.workbench.common.util.tree.ITreeVisitor;
import de.dorrevia.tools.util.DOMUtilsUI;
import de.dorrevia.tools.xml.config.ui.editors.XMLEditorUtils;
import de.dorrevia.tools.xml.model.INodeDeclaration;
import de.dorrevia.tools.xml.model.INodeGuiInfo;
import de.dorrevia.tools.xml.model.ITreeNodeDeclaration;
import de.dorrevia.tools.xml.model.modelquery.XMLSchemaQueryUtil;

import java.util.Stack;

import org.w3c.dom.Node;

/**
 * Visible value provider for a node which shows his child items in compound form.
 *
 */
public abstract class AbstractCompoundNodeValueProvider extends NodeValueProvider
{

    /**
     * mStack holds the declarations of the open compound nodes, and its size is the indent depth.
     * mResult collects the text.
     */
    private class CompoundTreeVisitor implements ITreeVisitor<Node>
    {
        private Stack<INodeDeclaration> mStack = new Stack<INodeDeclaration>();
        private StringBuffer mResult = new StringBuffer(1024);

        public boolean startNodeVisit(Node node)
        {
            INodeDeclaration nodeDeclaration = XMLSchemaQueryUtil.getNodeDeclaration(node);
            if (nodeDeclaration == null)
            {
                // A node without a declaration or GUI info writes nothing and returns false.
                return false;
            }
            INodeGuiInfo guiInfo = nodeDeclaration.getGuiInfo();
            if (guiInfo == null)
            {
                return false;
            }

            String editorId = guiInfo.getEditorId();

            boolean isCompound = XMLEditorUtils.isCompoundNodeEditor(editorId);
            if (isCompound)
            {
                String label = nodeDeclaration.getGuiInfo().getLabel(node);
                String text = getCompoundPrefix(node, nodeDeclaration, label);

                // The indent is taken before the push, so the opener sits at its parent's depth
                // and its children at one level deeper.
                appendIndent();
                mResult.append(text);
                mStack.add(nodeDeclaration);
                // Only compound nodes push a declaration, and they are the only case that returns
                // true. This push is the one endNodeVisit pops.
                return true;
            }

            boolean isItem = isItem(node, nodeDeclaration, guiInfo, editorId);
            if (isItem)
            {
                String label = nodeDeclaration.getGuiInfo().getLabel(node);
                String text = getItemText(node, nodeDeclaration, label);
                appendIndent();
                mResult.append(text);
            }
            return false;
        }

        public void endNodeVisit(Node node)
        {
            // Pops before indenting, so the closer lines up with its opener. With label "Group()"
            // and one item "A" the result is "Group (\n  A\n)".
            INodeDeclaration nodeDeclaration = mStack.pop();

            String editorId = nodeDeclaration.getGuiInfo().getEditorId();

            boolean isCompound = XMLEditorUtils.isCompoundNodeEditor(editorId);
            if (isCompound)
            {
                appendIndent();
                String text = getCompoundPostfix(node, nodeDeclaration);
                mResult.append(text);
            }
        }

        public void visit(Node node)
        {
            // does nothing
        }

        private void appendIndent()
        {
            // The delimiter goes only between entries, never before the first one.
            if (mResult.length() > 0)
            {
                String itemDelim = getItemDelim();
                mResult.append(itemDelim);
            }

            String indent = getIndent();
            int size = mStack.size();
            for (int i = 0; i < size; i++)
            {
                mResult.append(indent);
            }
        }

        public String toString()
        {
            return mResult.toString();
        }
    }

    public AbstractCompoundNodeValueProvider(Node node, NodeValueProvider parentValueProvider,
            ITreeNodeDeclaration treeNodeDeclaration)
    {
        super(node, parentValueProvider, treeNodeDeclaration);
    }

    /**
     * Returns the value as compound collector item.
     * @return the value as compound collector item.
     */
    public String getValue()
    {
        Node node = getNode();
        if (node == null)
        {
            // A missing node renders as an empty string.
            return "";
        }
        // A new visitor per call keeps text from earlier calls out of the result.
        ITreeVisitor compoundVisitor = new CompoundTreeVisitor();
        DOMUtilsUI.visitTree(node, compoundVisitor);
        String string = compoundVisitor.toString();
        return string;
    }

    protected boolean doChangeValue(String oldValue, String newValue)
    {
        throw new UnsupportedOperationException();
    }

    public boolean isValid(String newValue)
    {
        return true;
    }

    protected String getCompoundPrefix(Node node, INodeDeclaration nodeDeclaration, String label)
    {
        String text;
        // Both "Sum()" and "Sum" become "Sum (". The trailing "()" is cut, and the rest is trimmed
        // only in that case.
        if (label.endsWith("()"))
        {
            text = label.substring(0, label.length() - 2).trim();
        }
        else
        {
            text = label;
        }
        return text + " (";
    }

    protected String getCompoundPostfix(Node node, INodeDeclaration nodeDeclaration)
    {
        return ")";
    }

    /**
     * Decides which non-compound nodes are written as entries.
     */
    protected abstract boolean isItem(Node node, INodeDeclaration nodeDeclaration, INodeGuiInfo guiInfo, String editorId);

    protected String getItemText(Node node, INodeDeclaration nodeDeclaration, String label)
    {
        return label;
    }

    protected String getItemDelim()
    {
        return "\n";
    }

    protected String getIndent()
    {
        return "  ";
    }

}
