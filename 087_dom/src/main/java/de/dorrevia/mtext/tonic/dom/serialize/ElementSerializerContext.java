/*
 * Turns a selection into three markers: a start span item, an end span item and an optional stop
 * element. shouldSerializeChild decides child by child and sets start and end flags as span items
 * are met. As a result, items between the two are kept only when they are queried in document
 * order after the start. getSerializedText trims the text of the start and end items to the
 * selected offsets. Without a selection, every child is kept and text is returned whole.
 */
package de.dorrevia.mtext.tonic.dom.serialize;

import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

import java.util.List;

/**
 * Serializer context that restricts serialization to an optional text selection.
 */
public class ElementSerializerContext extends SerializerContext
{
    private final Element mRoot;
    private TextSelection mSelection;
    /**
     * Both flags change as shouldSerializeChild runs; only setSelection with a non-null selection
     * resets them.
     */
    private boolean mStartFound = false;
    private boolean mEndFound = false;
    private SpanItem mStart = null;
    private SpanItem mEnd = null;
    /**
     * This element is refused by shouldSerializeChild; it is set only when the selection ends at
     * offset zero of a span.
     */
    private Element mSerializationStop = null;

    /**
     * Creates new instance without document selection.
     *
     * @param root Element
     *             Root element
     */
    public ElementSerializerContext(Element root)
    {
        this(root, null);
    }

    /**
     * Creates new instance for the specified selection.
     *
     * @param root      Element
     *                  Root element
     * @param selection TextSelection
     *                  Selected text (may be null)
     */
    public ElementSerializerContext(Element root, TextSelection selection)
    {
        mRoot = root;
        setSelection(selection);
    }

    /**
     * Returns selection to be serialized.
     *
     * @return TextSelection
     */
    public TextSelection getSelection()
    {
        return mSelection;
    }

    /**
     * Sets the selection for the serialization.
     *
     * @param selection TextSelection
     */
    public void setSelection(TextSelection selection)
    {
        mSelection = selection;
        mStart = null;
        mEnd = null;
        mSerializationStop = null;
        // A null selection clears start, end and stop but leaves the previous flags untouched;
        // shouldSerializeChild then keeps every child anyway.
        if (selection != null)
        {
            mStartFound = false;
            mEndFound = false;

            if (selection.isTableSelection(mRoot))
            {
                // mStart and mEnd stay null here, so no item matches them
                // and every span item after this point is kept.
                mStartFound = true;
            }
            else
            {
                mStart = getItem(selection.getStartPosition(), selection.getStartPositionInstance(), false);

                final TreePosition endPosition = selection.getEndPosition();
                final Span span = (Span) endPosition.resolve(mRoot);
                final TableFooter parentElement = ElementFinder.getParentElement(span, TableFooter.class);
                // When the end span lies inside a table footer, mEnd stays null. No item then sets
                // mEndFound, so every item after the start is kept.
                mEnd = (parentElement == null) ? getItem(selection.getEndPosition(), selection.getEndPositionInstance(), true) : null;

                setSerializationStop(selection);
            }
        }
    }

    private void setSerializationStop(TextSelection selection)
    {
        final Span span = (Span) selection.getEndPosition().resolve(mRoot);

        if (selection.getEndPosition().getOffset() == 0)
        {
            final Cell cell = ElementFinder.getParentCell(span);
            if (cell != null)
            {
                // A selection that ends at the start of a span in a different cell from the start
                // gets no stop element.
                if (cell != ElementFinder.getParentCell(selection.getStartPosition().resolve(mRoot)))
                {
                    return;
                }
            }
            mSerializationStop = span;
        }
        else
        {
            // only a selection ending at the start of a span has a stop element
            return;
        }

        // Starting from the end span, the loop climbs one level at a time while the parent is
        // still below the closest common parent of start and end.
        final TreePosition common = TreePosition.getClosestCommonParent(selection.getStartPosition(), selection.getEndPosition());

        TreePosition current = new TreePosition(span);
        Element element = span;
        while (current.length() - 1 > common.length())
        {
            element = element.getParent();
            final int index = current.getPosition(current.length() - 1);
            // An ancestor with content or a paragraph before this child still holds selected
            // material, so the climb ends there; otherwise the ancestor becomes the new stop.
            // Example: an end at offset 0 in the first span of a paragraph makes that paragraph
            // the stop, provided the paragraph lies below the common parent.
            if (hasContentBefore(element, index))
            {
                return;
            }
            mSerializationStop = element;
            current = new TreePosition(element);
        }
    }

    private boolean hasContentBefore(Element parent, int index)
    {
        // Scans siblings from index minus one down to zero; when index is 0 the scan is empty and
        // the result is false.
        for (int i = index - 1; i >= 0; i--)
        {
            final Element element = (Element) parent.getChildren().get(i);
            if (ElementFinder.hasContent(element))
            {
                return true;
            }
            if (ElementFinder.findFirstDomElement(element, Par.class) != null)
            {
                return true;
            }
        }
        return false;
    }

    private SpanItem getItem(TreePosition position, AbstractPartInstance instance, boolean inclusive)
    {
        final Span span = (Span) position.resolve(mRoot);

        int index;
        try
        {
            // Maps the offset inside the span to the index of the span item that contains it,
            // using the part instance and the item id taken from the position.
            final Span.CharPosition charPosition = span.getCharPosition(position.getOffset(), inclusive, instance, position.getSpanItemId());
            index = charPosition.getItemIndex();
        }
        catch (Exception e)
        {
            // fall back to the last item of the span
            index = span.getItems().size() - 1;
        }

        return span.getItems().get(index);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean shouldSerializeChild(Object child)
    {
        if (mSelection == null)
        {
            return true;
        }

        // Span items and numberings are handled before the stop check, so neither is ever refused
        // as mSerializationStop.
        if (child instanceof SpanItem)
        {
            return shouldSerializeSpanItem((SpanItem) child);
        }

        if (child instanceof Numbering)
        {
            return shouldSerialize((Numbering) child);
        }

        // Columns, parameter definitions, parameters and data node definitions are always kept,
        // whatever the selection range.
        if (child instanceof Column)
        {
            return true;
        }

        if (child == mSerializationStop)
        {
            return false;
        }

        if (child instanceof ParamDef)
        {
            return true;
        }

        if (child instanceof Param)
        {
            return true;
        }

        if (child instanceof DataNodeDef)
        {
            return true;
        }

        return mSelection.isInside(new TreePosition((AbstractElement) child), true);
    }

    private boolean shouldSerialize(Numbering numbering)
    {
        // A numbering is kept if at least one paragraph it references lies inside the selection;
        // an empty list keeps nothing.
        final List<Par> pars = numbering.getReferencedPars();
        for (Par par : pars)
        {
            if (mSelection.isInside(new TreePosition(par), true))
            {
                return true;
            }
        }

        return false;
    }

    private boolean shouldSerializeSpanItem(SpanItem item)
    {
        // Example: with items A, B, C, D, start B and end C, A is refused, B sets mStartFound, C
        // sets mEndFound and D is refused. When start and end are the same item, both flags are
        // set at once.
        if (item == mStart)
        {
            mStartFound = true;
            if (item == mEnd)
            {
                mEndFound = true;
            }
            return true;
        }
        if (item == mEnd)
        {
            mEndFound = true;
            return true;
        }
        if (mStartFound && !mEndFound)
        {
            return true;
        }
        if (mEndFound)
        {
            return false;
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSerializedText(Object textElement, String defaultText)
    {
        if (textElement == null)
        {
            return defaultText;
        }

        int start = 0;
        int end = defaultText.length();

        // Only Text elements are trimmed; any other text element keeps defaultText whole.
        if (textElement instanceof Text)
        {
            if (textElement == mStart)
            {
                final TreePosition position = mSelection.getStartPosition();
                final Span span = (Span) position.resolve(mRoot);
                // diff is the selection offset measured from where the start item's text begins in
                // the span. For example, offset 7 with the item starting at 4 cuts off the first 3
                // characters.
                final int diff = position.getOffset() - span.getItemTextStartPosition(mStart, mSelection.getStartPositionInstance());
                if (diff > 0)
                {
                    start = diff;
                }
            }

            if (textElement == mEnd)
            {
                final TreePosition position = mSelection.getEndPosition();
                final Span span = (Span) position.resolve(mRoot);
                final int diff = position.getOffset() - span.getItemTextStartPosition(mEnd, mSelection.getEndPositionInstance());
                // The end item's relative offset becomes the exclusive end, but only when it is
                // shorter than the text. Example: text "hello world" with item start 4 and offset
                // 9 gives end 5, which is "hello". If the same item is also the start at offset 7,
                // start is 3 and "lo" remains.
                if (diff < defaultText.length())
                {
                    end = diff;
                }
            }
        }

        return defaultText.substring(start, end);
    }
}
