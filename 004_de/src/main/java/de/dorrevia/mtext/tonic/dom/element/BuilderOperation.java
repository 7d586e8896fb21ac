package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.dom.AbstractSpanItem;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.utils.shared.builder.Builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This is an operation to insert a Element etc. at a specific position.
 */
public class BuilderOperation<T extends AbstractElement> extends AbstractOperation
{
    /**
     * Index of the inserted root within its parent. It is fixed at construction and used for both
     * insertion and removal.
     */
    private final int mRootChildIndex;
    private BuilderTree<T> mBuilderTree;
    private final TreePosition mCaretPosition;

    /**
     * Creates a new insert operation with the specified position and builder tree.
     * @param insertPosition position of element to insert
     * @param syncPosition caret position returned after undo
     * @param builder contains building information (tree of elements)
     */
    public BuilderOperation(TreePosition insertPosition, TreePosition syncPosition, BuilderTree builder)
    {
        super(false, insertPosition);
        mRootChildIndex = insertPosition.getLastChildIndex();
        mBuilderTree = builder;
        mCaretPosition = syncPosition;

        setHandleTemporaryElements(false);
    }

    protected BuilderTree<T> getBuilderTree()
    {
        return mBuilderTree;
    }

    @Override
    protected TreePosition doUndo(Element root)
        throws OperationFailedException
    {
        TreePosition position = getPosition();
        AbstractElement parent = (AbstractElement)position.resolveParent(root);

        // Undo removes exactly the child that was built at this index and detaches it from the
        // tree.
        AbstractElement element = (AbstractElement)parent.removeChild(mRootChildIndex);
        element.reparent(null);

        // build state holds only the initial element - if builder was executed
        // builder instance may differ from initial state
        if (element!=mBuilderTree.getBuilder().getBuiltInstance())
        {
            // rebuild builder tree for next redo
            recreateBuilderTree(element);

            // removes all subtree elements from this tree
            // (logically transferring all element ownership to
            // new builder instance and enables garbage collection)
            removeChildren(element);
        }

        return mCaretPosition;
    }

    /**
     * Children are removed from last to first, so earlier indices do not shift while removing.
     * Recursion depth equals the subtree depth.
     */
    private void removeChildren(Element element)
    {
        ElementList<Element> children = element.getChildren();
        if (children==null)
        {
            return;
        }

        int size = children.size();
        for (int i=size-1;i>=0;i--)
        {
            Element child = ((AbstractElement)element).removeChild(i);
            removeChildren(child);
        }
    }

    private void recreateBuilderTree(Element element)
    {
        try
        {
            ElementBuilderVisitor visitor = new ElementBuilderVisitor();
            // If the visitor fails, the old builder tree is kept, and redo then rebuilds from it.
            mBuilderTree = visitor.getBuilderTree(element);
        }
        catch (DOMVisitorException e)
        {
            // keep the previous builder tree
        }
    }

    @Override
    protected ElementChangedManagementType getElementChangedManagementType()
    {
        return ElementChangedManagementType.PARENT;
    }

    @Override
    protected TreePosition doExecute(Element root)
        throws OperationFailedException
    {
        TreePosition position = getPosition();

        Element parent = position.resolveParent(root);
        build(mBuilderTree, parent, mRootChildIndex);

        // The caret is placed at the newly built root element.
        return new TreePosition((Element)mBuilderTree.getBuilder().getBuiltInstance());
    }

    @Override
    protected TreePosition doRedo(Element root)
        throws OperationFailedException
    {
        TreePosition position = getPosition();

        Element parent = position.resolveParent(root);
        Builder<T> builder = mBuilderTree.getBuilder();
        T result = builder.getBuiltInstance();
        // An instance that still has children is reattached as a whole. An instance without
        // children is rebuilt from the builder tree.
        if (result.getChildren().isEmpty())
        {
            // built instance has no children: build the whole tree again
            build(mBuilderTree, parent, mRootChildIndex);
        }
        else
        {
            // reattach the existing instance to the parent
            if (builder instanceof AbstractElement.Builder)
            {
                ((AbstractElement.Builder)builder).setParent(parent, mRootChildIndex);
            }

            builder.build();
        }

        return new TreePosition(builder.getBuiltInstance());
    }

    private void build(BuilderTree<T> newNode, Object parent, int insertIndex)
    {
       // SpanItemParent is checked first. A parent that is neither kind is silently skipped.
       if (parent instanceof SpanItemParent)
       {
           buildSpanItemParent(newNode, (SpanItemParent)parent, insertIndex);
       }
       else if (parent instanceof Element)
       {
           buildElement(newNode, (Element)parent, insertIndex);
       }
    }

    private void buildElement(BuilderTree<T> newNode, Element parent, int insertIndex)
    {
        Builder<T> builder = newNode.getBuilder();

        if (builder instanceof AbstractElement.Builder)
        {
            ((AbstractElement.Builder)builder).setParent(parent, insertIndex);
        }

        builder.build();

         // renumber index for "indexed" children created by different builders
        int index = 0;
        // Headers, footers and columns are built with index -1 and do not use up an index. E.g.
        // kids [Header, Row, Row] get -1, 0, 1.
        for (BuilderTree kid : newNode.children())
        {
            if (kid.getBuilder() instanceof TableHeader.Builder ||
                kid.getBuilder() instanceof TableFooter.Builder ||
                kid.getBuilder() instanceof Column.Builder)
            {
                build(kid, builder.getBuiltInstance(), -1);
            }
            else
            {
                build(kid, builder.getBuiltInstance(), index++);
            }
        }
    }

    private void buildSpanItemParent(BuilderTree<T> newNode, SpanItemParent parent, int insertIndex)
    {
         Builder<T> builder = newNode.getBuilder();

        // Builders of other types get no explicit parent before build().
        if (builder instanceof Span.SpanItemBuilder)
        {
            ((Span.SpanItemBuilder)builder).setParent(parent, insertIndex);
        }
        else if (builder instanceof InlineImage.Builder)
        {
            ((InlineImage.Builder)builder).setParent(parent, insertIndex);
        }
        else if (builder instanceof AbstractInlineField.Builder)
        {
            ((AbstractInlineField.Builder)builder).setParent(parent, insertIndex);
        }

        builder.build();

         // renumber index for "indexed" children created by different builders
        int index = 0;
        // Each kid gets the current index, but a table header does not advance it. E.g. [Header,
        // A, B] get 0, 0, 1.
        for (BuilderTree kid : newNode.children())
        {
            build(kid, builder.getBuiltInstance(), index);
            if (!(kid.getBuilder() instanceof TableHeader.Builder)) // table header has always same child index
            {
                index++;
            }
        }
    }

    /**
     * Contains the builder tree that should be inserted.
     * Used for undo / redo
     */
    public static abstract class BuilderTree<T>
    {
        private final Builder<T> mBuilder;
        private List<BuilderTree> mChildren;

        public BuilderTree(Builder<T> builder)
        {
            mBuilder = builder;
        }

        /**
         * Add a new node for the specified builder as a child.
         * @param builder builder of the child
         * @return returns new node - used by recursive wrapper
         */
        public BuilderTree addChild(Builder builder)
        {
            // differentiate between Element and SpanItem children
            BuilderTree result = null;
            if (builder instanceof Span.SpanItemBuilder)
            {
                result = new SpanItemBuilderTree((Span.SpanItemBuilder)builder);
            }
            else
            {
                result = new ElementBuilderTree(builder);
            }

            addChild(result);

            return result;
        }

        public void addChild(BuilderTree treeNode)
        {
            if (mChildren==null)
            {
                mChildren = new ArrayList<BuilderTree>();
            }

            mChildren.add(treeNode);
        }

        /**
         * Inserts at the given child position, so the build order, and with it the child indices,
         * follows this list.
         */
        public void addChild(int index, BuilderTree treeNode)
        {
            if (mChildren==null)
            {
                mChildren = new ArrayList<BuilderTree>();
            }

            mChildren.add(index, treeNode);
        }

        public Builder<T> getBuilder()
        {
            return mBuilder;
        }

        @SuppressWarnings("unchecked")    // Collections.EMPTY_LIST is immutable and therefore safe
        public Iterable<BuilderTree> children()
        {
            // Never returns null, so callers can iterate without checking. The list is empty when
            // no child was added.
            return mChildren == null ? Collections.EMPTY_LIST : mChildren;
        }
    }

    public static class ElementBuilderTree<T extends AbstractElement> extends BuilderTree<T>
    {
        public ElementBuilderTree(Builder<T> builder)
        {
            super(builder);
        }
    }

    public static class SpanItemBuilderTree<T extends AbstractSpanItem,
        B extends Span.SpanItemBuilder> extends BuilderTree<T>
    {
        public SpanItemBuilderTree(Span.SpanItemBuilder<T, B> builder)
        {
            super(builder);
        }
    }
}
