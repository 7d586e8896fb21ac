package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.format.numbering.NumberingRegister;
import de.dorrevia.mtext.tonic.format.numbering.NumberingTree;
import de.dorrevia.mtext.tonic.view.ColumnView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;

import java.util.Map;
import java.util.Stack;

/**
 * A partial formatter that formats a column in a column layout (but not in a table!) or a page/section.
 * 
 * @param <E> the class of the element to be formatted
 */
public class PartialFormatterColumn<E extends AbstractContainer<?, ?, ?>> extends
		AbstractPartialFormatterContainer<E, ColumnView, AbstractPartialFormatterColumnAwareContainer>
{
	/**
	 * The name of this partial formatter
	 */
	static final String NAME = "PFColumn";

	/**
	 * The columns index
	 */
	private final int mColumnIndex;

	/*
	 * The normal behaviour regarding element actions is, that element actions are passed to
	 * the created child partial formatter, because it is made sure that elements
	 * are "finished" (means the element itself and its children are completely
	 * formatted) before they are propagated to the parent partial formatter.
	 * 
	 * In column layout, split actions can stretch over multiple elements, so
	 * there is the need to create new element actions at an upper level.
	 * 
	 * For that the break manager is needed to examine all element actions and
	 * can interpret them correctly for that case.
	 * 
	 */
	/**
	 * A specialized break manager for use in columns.
	 */
	private static class ColumnBreakManager extends GeneralContainerBreakManager<PartialFormatterColumn>
	{
		@Override
		protected void cleanOptionsBeforeParentBreak(BreakContainerOptions options)
		{
			// see comment inside class PartialFormatterColumn
			options.setIsElementActionProvided(false);

			// copy keepWithNext from this column to parent
			// this way, keepWithNext of the last column in a section propagates to the previous
			// section.

			// break between two columns on one page must not occur. So there is no special
			// handling needed here.

			// but when consecutive column sets are filled, the first column
			// of the next column layout should not start before the last column
			// of the previous column layout on the same page.
			// So for this we copy the property to the parent
			PartialFormatterColumn formatter = getPartialFormatter();
			// Only a column with a valid view passes its keepWithNext to the parent.
			if (formatter.isValidView())
			{
				formatter.updateParentKeepWithNext(formatter.isKeepWithNext());
			}
		}

		@Override
		protected void updateBreakOptions(BreakContainerOptions options)
		{
			// The continuation keeps with the previous element if a keep-with-next is still
			// pending in this column's content flow.
			options.setKeepWithPrevious(getPartialFormatter().getContentFlowHelper().isKeepWithNextElementEnabled());
		}
	}

	/**
	 * Creates an instance of this partial formatter
	 * 
	 * @param formatter The MText formatter which owns this partial formatter.
	 * @param parentFormatter The parent partial formatter
	 * @param element The DOM element being formatted with this partial formatter.
	 * @param view The view created/being being updated by this partial formatter.
	 * @param dimensions The dimensions used by this partial formatter.
	 * @param userData The BreakUserData for the element.
	 * @param columnIndex The column index in the column layout element.
	 */
	public PartialFormatterColumn(TonicFormatter formatter, AbstractPartialFormatterColumnAwareContainer parentFormatter, E element,
			ColumnView view, DimensionsContainer dimensions, Map userData, int columnIndex) throws FormatterException
	{
		super(formatter, parentFormatter, element, view, dimensions, userData);
		mColumnIndex = columnIndex;
	}

	@Override
	void decrementContentSize(int value)
	{
		super.decrementContentSize(value);

		AbstractPartialFormatterColumnAwareContainer parentFormatter = getParentFormatter();
		// Decrements also reduce the parent's recorded real height of this column, keyed by column
		// index.
		parentFormatter.decrementRealColumnHeight(mColumnIndex, value);
	}

	@Override
	protected boolean initContentBefore(AbstractPartialFormatterColumnAwareContainer parentFormatter)
	{
		// The parent decides whether content precedes this column; without a parent there is none.
		return parentFormatter == null ? false : parentFormatter.hasContentBefore();
	}

	@Override
	protected BreakManager createBreakManager()
	{
		return new ColumnBreakManager();
	}

	@Override
	public DOMVisitorResult breakContainer(Stack<DelayedAction> actions, BreakContainerOptions options) throws DOMVisitorException
	{
		// The column is finished and popped before the break is handed on, so the parent already
		// holds its size.
		finishColumn();
		return super.breakContainer(actions, options);
	}

	@Override
	public DOMVisitorResult visitContainerEnd(AbstractContainer element, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		finishColumn();

		// propagate breakAfter in case of break after at end of column
		BreakType breakAfter = getContentFlowHelper().getBreakBeforeFollowingElement();
		// Only a page break pending at the end of the column is passed to the parent.
		if (breakAfter != null && breakAfter.isPageBreak())
		{
			getParentFormatter().getContentFlowHelper().setMaxBreakBeforeFollowingElement(breakAfter);
		}

		// A column has no container end of its own. After finishing, the end event is forwarded to
		// the parent formatter.
		return getParentFormatter().visitContainerEnd(element, currentResult);
	}

	@Override
	public DOMVisitorResult visitStaticContainerEnd(StaticContainer element, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		finishColumn();
		return getParentFormatter().visitStaticContainerEnd(element, currentResult);
	}

	private void finishColumn()
	{
		AbstractPartialFormatterColumnAwareContainer parentFormatter = getParentFormatter();
		// Column content size, alternative breaks and reformatting info are accumulated in the
		// parent, which owns the size of the column set. Afterwards the column is popped.
		parentFormatter.addContentSize(getContentSizeIncrement());
		parentFormatter.addAlternativeBreaks(getAlternativeBreakInfo());
		parentFormatter.addChildReformat(getReformattingInfo());

		popPartialFormatter();
	}

	@Override
	void popPartialFormatter()
	{
		AbstractPartialFormatterColumnAwareContainer parentFormatter = getParentFormatter();
		// The spacing after the last element is recorded in the parent before the column is
		// popped.
		parentFormatter.setLastSpacingInColumn(mSpacing.getSpaceDistance(getSpaceAfter()));

		super.popPartialFormatter();
	}

	@Override
	public boolean isContentSizeFlushed()
	{
		// content size is added to parent instead of own content size view
		return getParentFormatter().isContentSizeFlushed();
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	protected boolean isAllowedPropagationOfContentSizeDecrementation()
	{
		return false;
	}

	@Override
	public void domStyleColumnBreak()
	{
		super.domStyleColumnBreak();
		// The column view is also marked as having a DOM style break.
		ViewPropertiesHandler.setDomStyleBreak(getView());
	}

	@Override
	protected boolean isOnlyViewOnCurrentPage()
	{
		// we do not need single pages, because parent formatters can handle
		// overlapping columns on one page
		return false;
	}

	@Override
	protected VerticalOverflow getOverflowHandling()
	{
		// Columns always use the default overflow handling, whatever the element's style says.
		return VerticalOverflow.DEFAULT;
	}

	@Override
	NumberingRegister getOrCreateNumberingRegister()
	{
		// The numbering register and trees belong to the parent, so numbering continues across the
		// columns of one layout.
		return getParentFormatter().getOrCreateNumberingRegister();
	}

	@Override
	NumberingTree getNumberingTree(NumberingRef numberingRef)
	{
		return getParentFormatter().getNumberingTree(numberingRef);
	}

	@Override
	public boolean removeEmptyBoxIfNeeded()
	{
		// the super implementation of removeEmptyBoxIfNeeded consider the own view and the view of the parent
		// but in case of more than one column layout padding and border of the column sets is
		// calculated within the parents view. This way, a double empty column set on a page (with no added content
		// at all), spreads above 2 pages without column set borders and paddings

		if (getParentFormatter().isInColumnBreak())
		{
			// do not interrupt column layout if there is a page break
			return false;
		}
		// Otherwise the decision is left to the parent, whose view holds the border and padding of
		// the column set.
		return getParentFormatter().removeEmptyBoxIfNeeded();
	}

	@Override
	protected boolean canTruncateParagraphs()
	{
		// Paragraphs are never truncated within a column.
		return false;
	}
}
