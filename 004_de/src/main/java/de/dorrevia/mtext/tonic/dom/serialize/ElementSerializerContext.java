/*
 * Decides, during serialization of an element tree, which children are written and which part of
 * each text is kept when only a text selection should be output. setSelection resolves the span
 * items holding the start and end of the selection and an optional element at which output stops.
 * shouldSerializeChild then tracks, through flags shared across calls, whether the start item has
 * been passed and the end item reached, and getSerializedText trims the text of those two items to
 * the selected offsets. Because of these flags, span items must be queried in document order, and
 * each new non-null selection resets them.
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

import java.util.Iterator;
import java.util.List;

public class ElementSerializerContext
	extends SerializerContext
{
	private final Element mRoot;
	private TextSelection mSelection;
	/**
	 * Set once the start item, and respectively the end item, has been passed; every span item
	 * between them is written.
	 */
	private boolean mStartFound = false;
	private boolean mEndFound = false;
	/**
	 * mEnd stays null when the selection ends in a table footer, so the end is then never marked
	 * as found.
	 */
	private SpanItem mStart = null;
	private SpanItem mEnd = null;

    /**
     * Element that is excluded from serialization when the selection ends at the very start of a span.
     */
	private Element mSerializationStop = null;


	public ElementSerializerContext(Element root)
	{
		this(root, null);
	}


	public ElementSerializerContext(Element root, TextSelection selection)
	{
		mRoot = root;
		setSelection(selection);
	}


	public TextSelection getSelection()
	{
		return mSelection;
	}


	public void setSelection(TextSelection selection)
	{
		mSelection = selection;
		if(selection != null)
		{
			// Reset so that one context can be reused for another selection.
			mStartFound = false;
			mEndFound = false;
			mStart = null;
			mEnd = null;
			mSerializationStop = null;

            // Serialize cell markers if selection is only within table and no content should be included
            if(selection.isTableSelection(mRoot))
            {
                // mStart and mEnd stay null, so shouldSerializeSpanItem accepts every span item
                // from here on.
                mStartFound = true;
            }
            else
            {
                mStart = getItem(selection.getStartPosition(), selection.getStartPositionInstance(), false);
                TreePosition endPosition = selection.getEndPosition();
                Span endSpan = (Span) endPosition.resolve(mRoot);
                TableFooter footer = ElementFinder.getParentElement(endSpan, TableFooter.class);
                // With an end inside a table footer, span items keep being written after the start
                // because no item matches a null end.
                mEnd = footer != null ? null : getItem(selection.getEndPosition(), selection.getEndPositionInstance(), true);

                setSerializationStop(selection);
            }
		}
	}


    private void setSerializationStop(TextSelection selection)
    {
        // A selection ending at offset 0 of a span stops before that span, or before its highest parent below the
        // common parent of start and end that has no content in front of it. Nothing is done if the selection ends
        // in a different cell than it starts.

        Span endSpan = (Span) selection.getEndPosition().resolve(mRoot);

        if(selection.getEndPosition().getOffset() == 0)
        {
            Cell cell = ElementFinder.getParentCell(endSpan);
            if(cell != null && cell != ElementFinder.getParentCell(selection.getStartPosition().resolve(mRoot)))
            {
                return;
            }

            mSerializationStop = endSpan;

            TreePosition startPosition = selection.getStartPosition();
            TreePosition endPosition = selection.getEndPosition();
            TreePosition commonParentPosition = TreePosition.getClosestCommonParent(startPosition, endPosition);

            TreePosition position = new TreePosition(endSpan);
            Element element = endSpan;

            // Climbs one level per pass and stops at a child of the common parent at the latest.
            // Example: common parent length 2 and span length 5, so the stop can move from the
            // span (5) to its parent (4) and then to the grandparent (3).
            while(position.length() - 1 > commonParentPosition.length())
            {
                element = element.getParent();
                // Index of the current element within its parent, read before position is replaced
                // by the parent's own position.
                int index = position.getPosition(position.length() - 1);

                if (hasContentBefore(element, index))
                {
                    break;
                }

                mSerializationStop = element;
                position = new TreePosition(element);
            }
        }
    }


    private boolean hasContentBefore(Element parent, int index)
    {
        // Scans the preceding siblings from nearest to first; an index of 0 returns false at once.
        for(int i = index - 1; i >= 0; i--)
        {
            Element element = parent.getChildren().get(i);

            // Only content and paragraphs are checked.
            if(ElementFinder.hasContent(element) || ElementFinder.findFirstDomElement(element, Par.class) != null)
            {
                // Return true on the first element with content or a paragraph before the given index
                return true;
            }
        }

        return false;
    }


    private SpanItem getItem(TreePosition position, AbstractPartInstance partInstance,
		boolean inclusive)
	{
		Span span = (Span) position.resolve(mRoot);
		int index;

		try
		{
            // If any exception occurs during this lookup, the last item of the span is used
            // instead.
            Span.CharPosition charPosition = span.getCharPosition(position.getOffset(), inclusive, partInstance,
                position.getSpanItemId());
            index = charPosition.getItemIndex();
        }
        catch(Exception e)
        {
            // Fall back to the last item of the span.
            index = span.getItems().size() - 1;
        }

		return span.getItems().get(index);
	}


	/**
	 * Span items and numberings are decided before the stop element is checked; columns, parameter
	 * definitions, params and data node definitions are always kept, and any other child is kept
	 * when its tree position lies inside the selection.
	 */
	@Override
	public boolean shouldSerializeChild(Object child)
	{
		if(mSelection == null)
		{
			return true;
		}
		else if(child instanceof SpanItem)
		{
			return shouldSerializeSpanItem((SpanItem) child);
		}
        else if(child instanceof Numbering)
        {
            return shouldSerialize((Numbering) child);
        }
        else if(child instanceof Column)
        {
            return true;
        }
        else if(child == mSerializationStop)
        {
            return false;
        }
        else if(child instanceof ParamDef)
        {
            return true;
        }
        else if(child instanceof Param)
        {
            return true;
        }
        else if(child instanceof DataNodeDef)
        {
            return true;
        }
		else
		{
            // Assumes every remaining child is an AbstractElement.
            TreePosition childPosition = new TreePosition((AbstractElement) child);
            return mSelection.isInside(childPosition, true);
		}
	}


    private boolean shouldSerialize(Numbering numbering)
    {
        // A numbering is kept if any paragraph that uses it lies inside the selection; with no
        // referenced paragraphs it is dropped.
        List<Par> referencedPars = numbering.getReferencedPars();
        for (Par referencedPar : referencedPars)
        {
            if (mSelection.isInside(new TreePosition(referencedPar), true))
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Example: items A, B (start), C, D (end) and E, queried in order, give false, true, true,
     * true and false.
     */
    private boolean shouldSerializeSpanItem(SpanItem item)
	{
		if(item == mStart)
		{
			mStartFound = true;
			// A selection inside a single item marks both start and end here, so the next item is
			// already excluded.
			if(item == mEnd)
			{
				mEndFound = true;
			}

			return true;
		}
		else if(item == mEnd)
		{
			mEndFound = true;

			return true;
		}
		else if(mStartFound && !mEndFound)
		{
			return true;
		}
		else if(mEndFound)
		{
			return false;
		}
		else
		{
			return false;
		}
	}


	@Override
	public String getSerializedText(Object textElement, String defaultText)
	{
		if(textElement != null)
		{
			// Offsets are relative to the item's text: the selection offset minus where the item's
			// text starts in the span. Example: the text starts at 10, the selection runs from 13
			// to 16 and the text has length 8, which gives substring(3, 6).
			int start = 0;
			int end = defaultText.length();

			if(textElement instanceof Text)
			{
				if(textElement == mStart)
				{
					TreePosition startPosition = mSelection.getStartPosition();
					Span span = (Span) startPosition.resolve(mRoot);
					int itemTextStartPosition = span.getItemTextStartPosition(mStart,
                        mSelection.getStartPositionInstance());
					int startOffset = startPosition.getOffset() - itemTextStartPosition;
					// A start offset of zero or less keeps the start at 0, and an end offset at or
					// past the text length keeps the full end; only Text items are trimmed.
					if(startOffset > 0)
					{
						start = startOffset;
					}
				}
				if(textElement == mEnd)
				{
					TreePosition endPosition = mSelection.getEndPosition();
					Span span = (Span) endPosition.resolve(mRoot);
					int itemTextStartPosition = span.getItemTextStartPosition(mEnd,
						mSelection.getEndPositionInstance());
					int endOffset = endPosition.getOffset() - itemTextStartPosition;
					if(endOffset < defaultText.length())
					{
						end = endOffset;
					}
				}
			}

			return defaultText.substring(start, end);
		}

		return defaultText;
	}
}
