package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.ParChild;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.WrapElementsOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.operation.shared.SplitOperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFindingVisitor;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.utils.shared.VisitorTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides an operation that splits a paragraph or a span element at a specific offset.
 */
public class ElementSplitOperator
{
    private final Document mDocument;

    private final String[] mUserRoles;
    private final boolean mEndUsersEditor;

    /**
     * Set by splitElement to the copy it creates; computeContainer resets and reads it around each
     * compute call.
     */
    private AbstractElement mTopElement;

    /**
     * @param document
     *     document for which this operation is valid
     * @param userRoles
     *     roles of the current user
     */
    public ElementSplitOperator(Document document, String[] userRoles)
    {
        this(document, userRoles, false);
    }

    /**
     * @param document
     *     document for which this operation is valid
     * @param userRoles
     *     roles of the current user
     * @param endUsersEditor
     *     true for end users editor
     */
    public ElementSplitOperator(Document document, String[] userRoles, boolean endUsersEditor)
    {
        mDocument = document;
        mUserRoles = userRoles;

        mEndUsersEditor = endUsersEditor;
    }

    /**
     * Return an operation for elements after splitting
     *
     * @param from
     *     the position to split the elements
     * @param root
     *     the root object containing the element
     * @return ComplexOperation operation for elements after splitting
     */
    Operation compute(TreePosition from, TreePosition root, AbstractPartInstance instance) throws OperationFailedException
    {
        checkPositions(from, root);

        AbstractVisitableParent child = (AbstractVisitableParent)from.resolve(mDocument);
        TreePosition insertPosition = getInsertPosition(from, root);

        ComplexOperation operation = new ComplexOperation(false);
        boolean splitPerformed = false;

        if (child instanceof Span)
        {
            Operation splitSpanOperation = splitSpan(from, insertPosition, instance);
            operation.addOperation(splitSpanOperation);
            splitPerformed = splitSpanOperation != null;
        }

        AbstractVisitableParent element = (AbstractVisitableParent)child.getParent();
        insertPosition = new TreePosition(insertPosition);
        insertPosition.parent();

        while (root.length() < insertPosition.length())
        {
            int childIndex = element.getChildElementIndex(child);

            if ((splitPerformed || shouldSplit(child, element.getChildCount(), from, element, instance)) &&
                    (element instanceof AbstractElement))
            {
                // at the start of a child with content, the child itself is moved as well
                if (!splitPerformed && (from.getOffset() == 0) && ElementFinder.hasContent(child))
                {
                    // At offset 0 of a child with content, stepping back one index makes the child
                    // itself the first element moved into the new sibling.
                    childIndex--;
                }

                Operation split = splitElement((AbstractElement)element, childIndex + 1, insertPosition);
                // Each higher-level split is prepended, so the split nearest the root runs first
                // and the span split runs last. The insert paths of deeper splits point into the
                // copies that the outer splits create, so they must run after them.
                operation.addOperation(0, split);
                splitPerformed = true;
                if (!operation.isInstantiationRequired() && split.isInstantiationRequired())
                {
                    operation.setInstantiate(true);
                }
            }

            child = element;
            element = (AbstractVisitableParent)element.getParent();
            insertPosition = new TreePosition(insertPosition);
            insertPosition.parent();
        }

        return operation.unwind();
    }

    static boolean isSplitPossible(TreePosition from, TreePosition root, Element dom, AbstractPartInstance instance,
            String[] userRoles)
    {
        // A split is possible only if there is an element to split, the user may edit it, and no
        // part lies between it and the root.
        Element toSplit = getElementToSplit(from, root, dom, instance);

        if ((toSplit == null) || !((AbstractElement)toSplit).canBeEdited(userRoles))
        {
            return false;
        }

        Element parent = root.resolve(toSplit);

        for (Element element = toSplit; element != parent; element = element.getParent())
        {
            // part elements are never split
            if ((element instanceof AbstractPart))
            {
                return false;
            }
        }

        return true;
    }

    private static Element getElementToSplit(TreePosition from, TreePosition root, Element dom, AbstractPartInstance instance)
    {
        Element start = from.resolve(dom);

        // A position strictly inside a span splits the span itself; a position inside a non-text
        // item is moved first, and the check runs again.
        if ((start instanceof Span) && (from.getOffset() > 0) &&
                (from.getOffset() < ((Span)start).length(instance)))
        {
            if (checkNonTextItem(from, (Span)start, instance))
            {
                return getElementToSplit(from, root, dom, instance);
            }

            return (Span)start;
        }

        AbstractVisitableParent child = (AbstractVisitableParent)start;
        AbstractVisitableParent element = (AbstractVisitableParent)child.getParent();
        TreePosition insertPosition = new TreePosition(from);
        insertPosition.parent();

        while (root.length() < insertPosition.length())
        {
            if (shouldSplit(child, element.getChildCount(), from, element, instance))
            {
                return element;
            }

            child = element;
            element = (AbstractVisitableParent)element.getParent();
            insertPosition = new TreePosition(insertPosition);
            insertPosition.parent();
        }

        return null;
    }

    private static boolean shouldSplit(Element child, int childCount, TreePosition position, Element parent, AbstractPartInstance instance)
    {
        int childIndex = parent.getChildElementIndex(child);

        // Elements inside a par, other than translations, are never split by this walk.
        if ((parent instanceof ParChild) && !(parent instanceof Translation))
        {
            // children of pars are not split here
            return false;
        }

        if (parent instanceof Par && child instanceof Translation)
        {
            return false;
        }

        // If the child is the first of its parent, a split is needed only when it has siblings and
        // the position is past its start.
        if (childIndex == 0)
        {
            if ((childCount == 1) || (position.getOffset() <= 0))
            {
                // no split necessary if the element to move is the only element or to be moved elements are at the start of the element
                return false;
            }

            if (parent instanceof ParElement)
            {
                return shouldSplitParElement(position, parent);
            }

            return true;
        }

        // A middle child inside a container or par element gets its own checks; any other parent
        // is always split.
        if (childIndex < childCount - 1)
        {
            // element is not first or last
            if (parent instanceof ContainerElement)
            {
                return shouldSplitContainerElement(childIndex, childCount, position, parent);
            }

            if (parent instanceof ParElement)
            {
                return shouldSplitParElement(position, parent);
            }

            return true;
        }

        // if element is last, no split of parent is necessary, except the position is at the start
        // of a span that is not empty
        if (position.getOffset() == 0)
        {
            Element element = position.resolve(parent);

            if (element instanceof Span)
            {
                return !((Span)element).isEmpty(instance);
            }
        }

        return false;
    }

    private static boolean shouldSplitContainerElement(int childIndex, int childCount, TreePosition position, Element parent)
    {
        boolean first = true;
        ElementList<Element> children = parent.getChildren();

        for (int i = 0; i < childIndex; i++)
        {
            if (!(children.get(i) instanceof Numbering))
            {
                first = false;
                break;
            }
        }

        // no split if only numberings precede the child and the position is at its start
        if (first && (position.getOffset() == 0))
        {
            return false;
        }

        for (int i = childIndex + 1; i < children.size(); i++)
        {
            if (!(children.get(i) instanceof Numbering))
            {
                return true;
            }
        }

        // only numberings follow the child; split if the position is at its start
        if (position.getOffset() == 0)
        {
            return true;
        }

        return false;
    }

    private static boolean shouldSplitParElement(TreePosition position, Element parent)
    {
        Span last = (Span)new ElementFindingVisitor().findElement(parent, Span.class,
                false, 1, VisitorTarget.BOTH, true, false, (s) -> ((Span)s).hasVisibleContent());

        int cmp = new TreePosition(last).compareTo(position);

        // The span found here has visible content. If offset > 0, a split is needed only when that
        // span lies after the position; at offset 0 it is also needed when it is the position
        // itself.
        return position.getOffset() > 0 ? cmp > 0 : cmp >= 0;
    }

    private void checkPositions(TreePosition from, TreePosition root)
    {
        if (!root.isInParentTreeOf(from))
        {
            throw new IllegalArgumentException("Can't split the document on given position.");
        }
    }

    private TreePosition getInsertPosition(TreePosition from, TreePosition root)
    {
        // Example: from [0,3,2,1] with a root of length 1 gives [0,4] at the root's child level,
        // with deeper entries cleared.
        TreePosition result = new TreePosition(from);

        result.setPosition(root.length(), result.getPosition(root.length()) + 1);
        result.clearFromIndex(root.length() + 1);

        return result;
    }

    public Operation splitSpan(TreePosition from, AbstractPartInstance instance) throws OperationFailedException
    {
        TreePosition insertPosition = new TreePosition(from);
        insertPosition.nextSibling();

        return splitSpan(from, insertPosition, instance);
    }

    private Operation splitSpan(TreePosition from, TreePosition insertPosition, AbstractPartInstance instance) throws OperationFailedException
    {
        Span span = (Span)from.resolve(mDocument);
        int length = span.length(instance);

        // A position at either end of the span needs no split and yields null.
        if ((from.getOffset() <= 0) || (from.getOffset() >= length))
        {
            return null;
        }

        // The position was moved behind a non-text item; the recursion checks the bounds again, so
        // it returns null if that item ends the span.
        if (checkNonTextItem(from, span, instance))
        {
            return splitSpan(from, insertPosition, instance);
        }

        if (!span.canBeEdited(mUserRoles))
        {
            throw new OperationFailedException(DOMMessagesService.Instance.get().elementModification_AccessDenied());
        }

        // The copy keeps the span's settings and hyperlink script but gets a new id.
        Span newSpan = Span.builder(null).setElement(span, true).setId(null)
                .setHyperlinkScript(span.getHyperlinkScript()).build();

        ComplexOperation operation = new ComplexOperation(false);

        // Spans with markers require instantiation after the split.
        if (span.containsMarkers())
        {
            operation.setInstantiate(true);
        }

        if (mEndUsersEditor)
        {
            ElementInsertOperator.clearCaseCorrection(from, span, newSpan, operation);
        }

        // The copy is inserted and filled before the tail is deleted from the original span.
        operation.addOperation(((AbstractElement)span.getParent()).insertChild(insertPosition, newSpan));

        operation.addOperation(appendSpanContent(newSpan, span, from.getOffset(), insertPosition, instance));

        // remove the moved content from the original span
        operation.addOperation(span.deleteEnd(from, instance, mUserRoles));

        return operation;
    }

    // if the position lies inside a non-text item, move it behind that item
    static boolean checkNonTextItem(TreePosition from, Span span, AbstractPartInstance instance)
    {
        Span.CharPosition charPosition = span.getCharPosition(from.getOffset(), from.isInclusive(), instance,
                from.getSpanItemId());
        SpanItem spanItem = span.getItems().get(charPosition.getItemIndex());

        // An offset inside a non-text item is moved to that item's end. Example: an item starting
        // at 5 with length 1 gives offset 6, not inclusive. The caller's position is changed.
        if ((charPosition.getItemOffset() > 0) && !(spanItem instanceof Text))
        {
            from.setOffset(span.getItemTextStartPosition(spanItem, instance) + spanItem.length(instance, span.getStyle().getLanguage()));
            from.setInclusive(false);
            return true;
        }

        return false;
    }

    /**
     * Append the content after the offset to the target span.
     *
     * @param target
     *     a span to append the content to
     * @param source
     *     a span from which the content is taken
     * @param sourceOffset
     *     offset position of the content
     * @param targetPosition
     *     the tree position of the next split span
     * @param instance
     *     the corresponding instance
     * @return an operation appending the content
     */
    private Operation appendSpanContent(Span target, Span source, int sourceOffset,
                                        TreePosition targetPosition, AbstractPartInstance instance)
        throws OperationFailedException
    {
        ComplexOperation operation = new ComplexOperation(false);

        int itemIndex = source.getItemIndex(sourceOffset, instance, targetPosition.getSpanItemId());
        SpanItem startingSpanItem = source.getItems().get(itemIndex);
        int itemTextStartPosition = source.getItemTextStartPosition(startingSpanItem, instance);

        // An offset exactly at an item's end starts the copy with the next item.
        if ((itemTextStartPosition + startingSpanItem.length(instance, source.getStyle().getLanguage())) == sourceOffset)
        {
            itemIndex++;
        }

        for (int i = itemIndex; i < source.getItemCount(); i++)
        {
            SpanItem item = source.getItems().get(i);

            if (item instanceof Text)
            {
                Span.CharPosition charPos = source.getCharPosition(sourceOffset, true, instance, null);
                // Only the text item that holds the offset is cut; later text items are copied
                // whole.
                String text = ((Text)item).getText(i == charPos.getItemIndex() ? charPos.getItemOffset() : 0);

                // Empty text pieces are not appended.
                if (text.length() != 0)
                {
                    operation.addOperation(target.appendText(targetPosition, text, instance, mUserRoles));
                }
            }
            else
            {
                // Non-text items are inserted as a whole.
                operation.addOperation(target.insertSpanItem(-1, item, instance, targetPosition, mUserRoles));
            }
        }

        return operation;
    }

    /**
     * Returns an operation for movement of children of given element to a new element following it.
     *
     * @param element
     *     the element to split
     * @param childToMoveIndex
     *     the index of the first child to move to the split element
     * @param position
     *     the position of the parent of the element to move
     */
    private Operation splitElement(AbstractElement element, int childToMoveIndex, TreePosition position)
        throws OperationFailedException
    {
        // Parts are never split.
        if (element instanceof AbstractPart)
        {
            throw new SplitOperationFailedException("Part element cannot be split.", element);
        }

        ComplexOperation operation = new ComplexOperation(false);
        TreePosition childPosition = new TreePosition(position, 0);

        // The copy keeps the element's settings but gets a new id.
        AbstractElement.Builder builder = element.getBuilder(null).setElement(element).setId(null);

        ParStyle nextStyle = null;

        if (element instanceof ContentElement)
        {
            Style style = ((ContentElement)element).getStyle();

            // The copy starts without content-flow properties.
            if (style.isPropertyGroupSupported("ContentFlowPropertyGroup"))
            {
                ((ContentElement.Builder)builder).clearStyleProperties(ContentFlowProperties.ALL);
            }

            if (mEndUsersEditor && style.isPropertyGroupSupported("TextCorrectionPropertyGroup"))
            {
                ElementInsertOperator.clearCaseCorrection(position, (ContentElement)element,
                        (ContentElement)builder.getBuiltInstance(), operation);
            }

            if (element instanceof Par)
            {
                // A par copy takes the style returned by checkNextStyle and gets no translations.
                nextStyle = ((Par)element).checkNextStyle();
                ((Par.Builder)builder).setTranslations(null);
            }
        }

        AbstractElement splitElement = (AbstractElement)builder.build();

        // The next style is applied to the copy before it is inserted.
        if (nextStyle != null)
        {
            Par newPar = (Par)splitElement;

            newPar.getStyle().changeReferencedStyle(newPar, nextStyle, true).execute(newPar);
        }

        operation.addOperation(((AbstractElement)element.getParent()).insertChild(position, splitElement));

        ElementList children = element.getChildren();

        // Each child from the last down to childToMoveIndex is moved to index 0 of the copy, which
        // keeps their order. For children A B C D and index 2, D goes to 0, then C goes to 0,
        // giving C D.
        for (int i = children.size() - 1; i >= childToMoveIndex; i--)
        {
            AbstractElement toMove = (AbstractElement)children.get(i);

            operation.addOperation(toMove.moveElement(childPosition));
        }

        // mTopElement should be the splitted element after moving
        mTopElement = splitElement;
        return operation;
    }

    /**
     * Return an operation for splitting spanItem.
     *
     * @param position
     *     the position of the spanItem element
     */
    Operation computeSpanItem(TreePosition position, AbstractPartInstance instance) throws OperationFailedException
    {
        Element element = position.resolve(mDocument);

        if (element instanceof Span span)
        {
            Operation splitSpanItemOperation = splitSpanItem(position.getOffset(), span, instance, position.getSpanItemId());
            return splitSpanItemOperation;
        }
        return null;
    }

    /**
     * Return an operation for splitting text in a marker item
     *
     * @param position
     *     the position of the spanItem element
     * @param marker
     *     the marker element which containing the spanItem
     * @param itemIndex
     *     the index of the spanItem in the marker
     * @param splitPostition
     *     the offset of the text to be splitted with
     */
    Operation computeMarkerSpanItem(TreePosition position, Marker marker, int itemIndex, int splitPostition,
            AbstractPartInstance instance)
        throws
        OperationFailedException
    {
        Operation splitSpanItemOperation = splitMarkerSpanItem(position, marker, itemIndex, splitPostition, instance);
        return splitSpanItemOperation;
    }

    private Operation splitSpanItem(int offset, Span span, AbstractPartInstance instance, Integer positionSpanItemId) throws OperationFailedException
    {
        int itemIndex = span.getItemIndex(offset, instance, positionSpanItemId);
        SpanItem spanItem = span.getItems().get(itemIndex);

        ComplexOperation operation = new ComplexOperation(false);
        if (spanItem instanceof Text)
        {
            try
            {
                Text spanItemtext = (Text)spanItem;

                String text = spanItemtext.getText();
                // get the offset inside the char of the span item
                Span.CharPosition charPosition = span.getCharPosition(offset, false, instance, positionSpanItemId);
                int itemOffset = charPosition.getItemOffset();

                Text textBefore = Text.builder(null).setText(text.substring(0, itemOffset)).build();
                Text textAfter = Text.builder(null).setText(text.substring(itemOffset)).build();

                // do not handle false splitting
                if (!((textBefore.getText().equals("")) || (textAfter.getText().equals(""))))
                {
                    operation.addOperation(span.deleteSpanItem(itemIndex, instance, mUserRoles));
                    operation.addOperation(span.insertSpanItem(itemIndex, textAfter, instance, null, mUserRoles));
                    // After the delete, both inserts go to the same index, so textBefore ends up
                    // in front of textAfter.
                    operation.addOperation(span.insertSpanItem(itemIndex, textBefore, instance, null, mUserRoles));
                }
            }
            catch (IllegalArgumentException e)
            {
                // An IllegalArgumentException here turns into a null result.
                return null;
            }
        }
        // A non-text item leaves the operation empty.
        return operation.unwind();
    }

    private Operation splitMarkerSpanItem(TreePosition position, Marker marker, int itemIndex, int splitPosition,
            AbstractPartInstance instance) throws OperationFailedException
    {
        SpanItem spanItem = marker.getItems().get(itemIndex);

        ComplexOperation operation = new ComplexOperation(false, position, position);
        if (spanItem instanceof Text)
        {
            try
            {
                Text spanItemtext = (Text)spanItem;

                String text = spanItemtext.getText();
                Text textBefore = Text.builder(null).setText(text.substring(0, splitPosition)).build();
                Text textAfter = Text.builder(null).setText(text.substring(splitPosition)).build();

                // do not handle false splitting
                if (!((textBefore.getText().equals("")) || (textAfter.getText().equals(""))))
                {
                    operation.addOperation(marker.deleteSpanItem(itemIndex, instance));
                    operation.addOperation(marker.insertSpanItem(itemIndex, textAfter, instance));
                    operation.addOperation(marker.insertSpanItem(itemIndex, textBefore, instance));
                }
            }
            catch (IllegalArgumentException e)
            {
                return null;
            }
        }
        return operation.unwind();
    }

    /**
     * Split a container by a text select position at the container level.
     * Change the given list of containers and the selection after the split.
     *
     * @param selection
     *     text selection to split at
     * @param containers
     *     a list of containers to be splitted, return the list of splitted containers after execute
     * @return ComplexOperation splitting operation
     */
    ComplexOperation computeContainer(TextSelection selection, List<AbstractContainer> containers) throws OperationFailedException
    {
        AbstractContainer lastOrigContainer = containers.get(containers.size() - 1);
        AbstractContainer firstOrigContainer = containers.get(0);

        // split the end-select position at the level of containers
        mTopElement = null;
        AbstractContainer endTopElement = null;
        // The end is split before the start, so the start path still resolves in the tree once the
        // end split has been executed.
        Operation endSplit = compute(selection.getEndPosition(), new TreePosition(lastOrigContainer.getParent()),
                selection.getEndPositionInstance());
        TreePosition end = new TreePosition(selection.getEndPosition());
        Element endElement = end.resolve(mDocument);
        // Nothing has been executed yet when this returns null.
        if (!(endElement instanceof Span endSpan))
        {
            // the end-select position does not belong to a span
            return null;
        }
        boolean instantiate = false;
        if (endSplit != null)
        {
            // Executed at once because computing the start split and updating the paths both need
            // the tree as it is after this split.
            endSplit.execute(mDocument);
            instantiate = endSplit.isInstantiationRequired();
            endTopElement = (AbstractContainer)mTopElement;
            end = new TreePosition(endSpan, end.getOffset(), end.isInclusive());
        }

        // split the start-select position at the level of containers
        mTopElement = null;
        AbstractElement startTopElement = null;
        Operation startSplit = compute(selection.getStartPosition(), new TreePosition(firstOrigContainer.getParent()),
                selection.getStartPositionInstance());
        if (startSplit == null && endSplit == null)
        {
            return null;
        }
        TreePosition start = new TreePosition(selection.getStartPosition());
        Element startSpan = start.resolve(mDocument);
        if (startSplit != null)
        {
            startTopElement = mTopElement;
            startSplit.execute(mDocument);

            // set the start position to the former original first container
            TreePosition firstOrigPosition = new TreePosition(firstOrigContainer);
            // The start now lies in the sibling created after the first original container. Its
            // index at that depth is raised by one and deeper entries are cleared, so the path
            // points at that sibling's start.
            int index = firstOrigPosition.length() - 1;
            start.setPosition(index, start.getPosition(index) + 1);
            start.clearFromIndex(index + 1);
            startSpan = start.resolve(mDocument);

            firstOrigPosition.nextSibling();
            AbstractContainer newFirstContainer = (AbstractContainer)firstOrigPosition.resolve(mDocument);
            containers.set(0, newFirstContainer);

            if (!instantiate && startSplit.isInstantiationRequired())
            {
                instantiate = true;
            }

            // start and end lie in the same span, the end position must be updated
            if (selection.getStartPosition().equalElement(selection.getEndPosition())
                    && selection.getStartPosition().getOffset() != 0)
            {
                Span span = (Span)start.resolve(mDocument);
                end = new TreePosition(span, span.length(selection.getEndPositionInstance()));
                endSpan = span;
            }
            else
            {
                end = new TreePosition(endSpan, end.getOffset(), end.isInclusive());
                // the start position is at the start of the span, the start position must be updated
                if (selection.getStartPosition().getOffset() == 0)
                {
                    start = new TreePosition(startSpan, 0);
                }
            }

        }

        // collects the operations moving containers and numberings
        ComplexOperation moveOperation = new ComplexOperation(false);
        moveOperation.execute(mDocument);

        // if a split container has numberings, the numberings should be moved as well
        boolean existsNumberingStartSplitContainer = false; // numbering in the first container
        List<Numbering> existsNumberingsEndSplitContainer = new ArrayList<>(); // numberings in the last container

        if (startTopElement != null)
        {
            ElementList children = firstOrigContainer.getChildren();
            final int sizei = children.size();
            for (int i = 0; i < sizei; i++)
            {
                Object object = children.get(i);
                if (object instanceof Numbering)
                {
                    existsNumberingStartSplitContainer = true;
                    break;
                }
            }
        }

        if (endTopElement != null)
        {
            AbstractContainer parent = containers.size() == 1 ? containers.get(0) : lastOrigContainer;

            ElementList children = parent.getChildren();
            final int sizei = children.size();
            for (int i = 0; i < sizei; i++)
            {
                Object object = children.get(i);
                if (object instanceof Numbering)
                {
                    existsNumberingsEndSplitContainer.add((Numbering)object);
                }
            }
        }

        // Start numberings are moved only if a start split took place and the first original
        // container holds a numbering. End numberings are moved only after an end split, when the
        // last (or only) container has numberings, or when a single container has a start
        // numbering.
        boolean moveStartNumbering = existsNumberingStartSplitContainer;
        boolean moveEndNumbering = endTopElement != null && (!existsNumberingsEndSplitContainer.isEmpty()
                || containers.size() == 1 && existsNumberingStartSplitContainer);

        if (moveEndNumbering)
        {
            // get the last container in the moving list containers
            AbstractContainer lastColumnContainer = containers.get(containers.size() - 1);
            // A copy of the last original container becomes the first child of the end copy. The
            // children of the last listed container move into it, the emptied container is
            // deleted, and the copy replaces it in the list.
            AbstractContainer columnContainer = createContainer(lastOrigContainer);
            // insert the new container into the element split at the end-select position
            insertContainer(endTopElement, columnContainer, 0, moveOperation);

            TreePosition firstChildPosition = new TreePosition(columnContainer);
            firstChildPosition.firstChild();
            moveChildren(lastColumnContainer, moveOperation, firstChildPosition);
            deleteElement(lastColumnContainer, moveOperation);
            // replace the last column container
            containers.set(containers.size() - 1, columnContainer);

            // move the numberings
            TreePosition numberingPosition = new TreePosition(columnContainer);
            // Each numbering is moved to the new container's own position, last first, which puts
            // them in front of it in their original order.
            for (int i = existsNumberingsEndSplitContainer.size() - 1; i >= 0; i--)
            {
                Numbering numbering = existsNumberingsEndSplitContainer.get(i);

                Operation moveNumbering = numbering.moveElement(numberingPosition);
                moveNumbering.execute(mDocument);
                moveOperation.addOperation(moveNumbering);
            }
        }

        if (moveStartNumbering)
        {
            // With a single container and numberings at both ends, the children of the end copy
            // are moved back behind the first container's last child, and the emptied copy is
            // deleted.
            if (containers.size() == 1 && moveEndNumbering) // in the same container
            {
                // move the children of the end split element behind the last child of the first container
                ElementList childrenFirstContainer = firstOrigContainer.getChildren();
                AbstractElement lastChild = (AbstractElement)childrenFirstContainer.get(childrenFirstContainer.size() - 1);

                TreePosition targetChildPosition = new TreePosition(lastChild);
                targetChildPosition.nextSibling();

                moveChildren(endTopElement, moveOperation, targetChildPosition);
                deleteElement(endTopElement, moveOperation);
            }
            else
            {
                // Otherwise a copy of the first original container is appended as its last child,
                // and the first listed container's children are moved into it.
                AbstractContainer columnContainer = createContainer(firstOrigContainer);
                insertContainer(firstOrigContainer, columnContainer, firstOrigContainer.getChildCount(), moveOperation);

                TreePosition firstChildPosition = new TreePosition(columnContainer);
                firstChildPosition.firstChild();
                AbstractContainer firstColumnContainer = containers.get(0);
                moveChildren(firstColumnContainer, moveOperation, firstChildPosition);
                deleteElement(firstColumnContainer, moveOperation);
                // replace the first container
                containers.set(0, columnContainer);
            }

        }

        if (moveEndNumbering || moveStartNumbering)
        {
            // The paths are rebuilt from the spans because the container moves changed them.
            end = new TreePosition(endSpan, end.getOffset(), end.isInclusive());
            start = new TreePosition(startSpan, start.getOffset());
        }

        // remove containers nested in other listed containers
        for (int i = 0; i < containers.size(); i++)
        {
            AbstractContainer container = containers.get(i);
            Element parent = container.getParent();
            while (parent != null && !(parent instanceof Section))
            {
                if (containers.contains(parent))
                {
                    containers.remove(i);
                    i--;
                    break;
                }
                parent = parent.getParent();
            }
        }

        TextSelection after = new TextSelection(start, end, selection.isForwardDirection(),
                selection.getStartPositionInstance(), selection.getEndPositionInstance());

        // The outer operation records the selection before and after. The sub-operations have
        // already run and are added in the order they were executed.
        ComplexOperation operation = new ComplexOperation(false, selection, after);
        operation.execute(mDocument);
        operation.addOperation(endSplit);
        operation.addOperation(startSplit);
        if (!moveOperation.isEmpty())
        {
            operation.addOperation(moveOperation);
        }
        // Instantiation is required if either split required it.
        operation.setInstantiate(instantiate);
        return operation;
    }

    /**
     * The insert, delete and move helpers execute each step at once, because later steps resolve
     * positions in the changed tree.
     */
    private void insertContainer(AbstractContainer parent, AbstractContainer insertedContainer, int index, ComplexOperation complexOperation)
            throws OperationFailedException
    {
        Operation insertChild = parent.insertChild(index, insertedContainer);
        insertChild.execute(mDocument);
        complexOperation.addOperation(insertChild);
    }

    private AbstractContainer createContainer(AbstractContainer patternContainer)
    {
        AbstractElement.Builder builder = patternContainer.getBuilder(null).setElement(patternContainer).setId(null);
        AbstractContainer columnContainer = (AbstractContainer)builder.build();
        return columnContainer;
    }

    private void deleteElement(AbstractContainer element, ComplexOperation complexOperation) throws OperationFailedException
    {
        Operation delete = element.delete();
        delete.execute(mDocument);
        complexOperation.addOperation(delete);
    }

    private void moveChildren(AbstractContainer element, ComplexOperation complexOperation, TreePosition targetChildPosition)
            throws OperationFailedException
    {
        ElementList children = element.getChildren();
        for (int i = children.size() - 1; i >= 0; i--)
        {
            AbstractElement child = (AbstractElement)children.get(i);
            Operation moveChild = child.moveElement(targetChildPosition);
            moveChild.execute(mDocument);
            complexOperation.addOperation(moveChild);
        }
    }

    /**
     * Split a container by a text select position at the container level.
     * Change the given list of containers and the selection after the split.
     * <p>
     * The selected paragraphs will be wrapped into a new container.
     *
     * @param selection
     *     text selection to split at
     * @param containers
     *     a list of containers to be splitted, return the list of splitted containers after execute
     * @return ComplexOperation splitting operation
     */
    ComplexOperation computeContainer(TextSelection selection, List<AbstractContainer> containers, AbstractPart part,
            ElementOperator elementOperator) throws OperationFailedException
    {
        TreePosition position = new TreePosition(part);

        // split the end selection position in the span
        Operation endSplit = compute(selection.getEndPosition(), position, selection.getEndPositionInstance());
        TreePosition end = new TreePosition(selection.getEndPosition());
        Span endSpan = (Span)end.resolve(mDocument);
        if (endSplit != null)
        {
            endSplit.execute(mDocument);
            end = new TreePosition(endSpan, end.getOffset());
        }

        // split the start selection position in the span
        Operation startSplit = compute(selection.getStartPosition(), position, selection.getStartPositionInstance());
        TreePosition start = new TreePosition(selection.getStartPosition());

        WrapElementsOperation wrapElementsOperation = null;
        AbstractContainer newContainer = (AbstractContainer)Container.builder(null).build();
        Span startSpan = (Span)start.resolve(mDocument);
        if (startSplit != null)
        {
            startSplit.execute(mDocument);
        }
        // After a split inside the span, the selected part lies in the next span.
        if (selection.getStartPosition().getOffset() != 0)
        {
            startSpan = ElementFinder.findNextElement(startSpan, true);
        }

        // start and end lie in the same span, the end position must be updated
        if (selection.getStartPosition().equalElement(selection.getEndPosition()))
        {
            end = new TreePosition(startSpan, startSpan.length(selection.getEndPositionInstance()));
            endSpan = startSpan;
        }
        else
        {
            end = new TreePosition(endSpan, end.getOffset());
        }

        // get the selected paragraphs to be wrapped into a container
        List<Element> elements = new ArrayList<>();
        // The start is cut to the paragraph level below the part; after a split, the paragraph
        // index is raised by one.
        start = findFirstChangedPosition(position, start, startSplit != null);
        Par par = (Par)start.resolve(mDocument);
        TreePosition treePosition = start;
        // At least the first paragraph is wrapped. The loop then adds following paragraphs while
        // their position is not after the end.
        do
        {
            elements.add(par);
            par = ElementFinder.findNextElement(par, true);
            if (par != null)
            {
                treePosition = new TreePosition(par);
            }
        } while (par != null && treePosition.compareTo(end) < 1);

        wrapElementsOperation = new WrapElementsOperation(elements, part, newContainer, elementOperator);
        wrapElementsOperation.execute(mDocument);

        containers.clear();
        containers.add(newContainer);

        start = upadatePosition(0, startSpan);
        end = upadatePosition(end.getOffset(), endSpan);
        TextSelection after = new TextSelection(start, end, selection.isForwardDirection(),
                selection.getStartPositionInstance(), selection.getEndPositionInstance());
        wrapElementsOperation.setTextSelectionAfter(after);

        ComplexOperation operation = new ComplexOperation(false, selection, after);
        operation.execute(mDocument);
        operation.addOperation(endSplit);
        operation.addOperation(startSplit);
        operation.addOperation(wrapElementsOperation);
        // Wrapping always requires instantiation.
        operation.setInstantiate(true);
        return operation;
    }

    private static TreePosition upadatePosition(int offset, Span span)
    {
        TreePosition position = new TreePosition(span);
        position.setOffset(offset);
        return position;
    }

    private static TreePosition findFirstChangedPosition(TreePosition partPosition, TreePosition position, boolean split)
    {
        position = new TreePosition(position);
        // Example: a part of length 2 and start [0,1,4,0] with a split gives [0,1,5].
        int changedPos = position.getPosition(partPosition.length());
        changedPos = split ? changedPos + 1 : changedPos;
        position.setPosition(partPosition.length(), changedPos);
        position.cut(partPosition.length() + 1);
        return position;
    }
}
