/*
 * Formats a marker found in a line and records where it landed. When the command executes, it
 * captures the line view and the page view above it, plus the paragraph's numbering text. It
 * copies the marker's items, appending the items of any continuation markers that directly follow
 * the span in the same paragraph. It then registers the scope records with the markers manager and
 * with the line view's cleanup context. Afterwards, resolveText builds the marker's display text
 * from those items, with nested marker references filled from the commands added through
 * addInnerMarkerRefCommand.
 */
package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.marker.MarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.PageCount;
import de.dorrevia.mtext.tonic.dom.marker.PageNumber;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberPosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.MarkerProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.command.context.OffsetCommandContext;
import de.dorrevia.mtext.tonic.format.exception.CommandException;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.format.marker.ScopeInstanceIdRecords;
import de.dorrevia.mtext.tonic.format.numbering.NumberingValueConverter;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.NumberingView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.View;
import de.dorrevia.mtext.tonic.view.ViewCleanup;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MarkerCommand extends AbstractLineContributionCommand<OffsetCommandContext, SpanOffsetContext>
{
	/**
	 * DOM marker being formatted; its span supplies the style and scope used when resolving page
	 * numbers and counts.
	 */
	private final Marker mMarker;

	/**
	 * Null until execute runs, so getItems falls back to the marker's own items before then.
	 */
	private DefaultItemList<SpanItem> mItems;

	private LineView mOccurredOnLine;

	private PageView mOccurredOnPage;

	/**
	 * Stays null when no enclosing paragraph view or numbering view is found.
	 */
	private String mNumberingText = null;

	// if other markers are nested, collect them and interpret them according to their generated text

	private List<MarkerRefCommand> mInnerMarkerRefs;

	MarkerCommand(final OffsetCommandContext contentContext, final Marker marker)
	{
		super(contentContext);
		mMarker = marker;
	}

	@Override
	public void execute(final LineExecutionContext context) throws CommandException
	{
		final ItemList<SpanItem> items = mMarker.getItems();
		// we are currently inside a line view
		final LineView lineView = context.getLineFormatterContext().getLineView();
		// Marks the line view's parent as toxic before any marker state is recorded.
		ViewPropertiesHandler.setToxic(lineView.getParent());

		// Records are filled from the current scope stack first and registered only at the end of
		// execute, so the registration sees the complete stack.
		final ScopeInstanceIdRecords scopeGroupRecords = new ScopeInstanceIdRecords(this);
		// now fill the stack with the current scope and its derived groups
		context.getScopeAware().fillScopeStack(scopeGroupRecords);

		mOccurredOnLine = lineView;
		// the page view may be null at this time
		mOccurredOnPage = this.findPageView(mOccurredOnLine);
		// Must run after mOccurredOnLine is set, because the numbering search walks up from that
		// line.
		this.findAndCreateNumberingText(mOccurredOnLine);

		// copy the items into a new item list, because we may add items from continued markers next if necessary.
		mItems = new DefaultItemList<>(items);

		if (mMarker.hasContinuation())
		{
			final Span span = mMarker.getSpan();
			final SpanOffsetContext spanContext = this.getContext().getSpanContext();
			final AbstractPartInstance instance = spanContext.getCurrentInstance();
			// move up to the enclosing paragraph, dropping the part instances left on the way
			final PartInstancePath instancePath = new PartInstancePath(instance);
			Element parentElement = span.getParent();
			while (parentElement != null && !(parentElement instanceof Par))
			{
				if (parentElement instanceof AbstractPart)
				{
					instancePath.pop();
				}
				parentElement = parentElement.getParent();
			}

			// If no paragraph encloses the span, no continuation is collected and only the
			// marker's own items remain.
			if (parentElement != null)
			{
				final ContinuationResolver resolver = new ContinuationResolver(instancePath, mItems, mMarker.getName(), span, instance);
				try
				{
					// The resolver appends continuation items straight into mItems; an abort or
					// visitor exception simply ends the collection early.
					parentElement.accept(resolver, null);
				}
				catch (final DOMVisitorException e)
				{
					// ignored
				}
			}
		}
		try
		{
			context.getMarkersManager().registerMarker(scopeGroupRecords);
			((ViewCleanup.LineViewCleanup)mOccurredOnLine.needCleanupContext()).registeredMarker(scopeGroupRecords);
		}
		catch (final FormatterException e)
		{
			// Registration failures are rethrown as command exceptions that keep the original
			// cause.
			throw new CommandException(this, e.getMessage(), e);
		}
	}

	/**
	 * Walks up the parent chain and returns the first page view, or null when the line is not yet
	 * attached to a page.
	 */
	private PageView findPageView(ParentedView parent)
	{
		while(parent != null)
		{
			if(parent instanceof PageView)
			{
				return (PageView)parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	/**
	 * Uses the numbering view of the nearest enclosing paragraph view; when it includes a trailing
	 * space separator, the last character is dropped, e.g. "1. " becomes "1.".
	 */
	private void findAndCreateNumberingText(final LineView lineView)
	{
		// search for the enclosing ParView
		ParentedView temp = lineView.getParent();
		ParView parView = null;
		while (temp != null)
		{
			if (temp instanceof ParView)
			{
				parView = (ParView) temp;
				break;
			}
			temp = temp.getParent();
		}
		if (parView != null)
		{
			final NumberingView numberingView = findNumberingView(parView);
			if (numberingView != null)
			{
				mNumberingText = numberingView.getValue(false);
				if (numberingView.isIncludesSpaceSeparator())
				{
					mNumberingText = mNumberingText.substring(0, mNumberingText.length() - 1);
				}
			}
		}
	}

	/**
	 * The search over a box view's children stops at the first child that is either a line view or
	 * a numbering view. A line view's recursive result is returned even when it is null.
	 */
	private NumberingView findNumberingView(final View view)
	{
		if (view instanceof BoxView)
		{
			for (final Object child : ((BoxView) view).getChildren())
			{
				if (child instanceof LineView)
				{
					return this.findNumberingView((LineView) child);
				}
				else if (child instanceof NumberingView)
				{
					return (NumberingView) child;
				}
			}
		}
		else
		{
			if (view instanceof NumberingView)
			{
				return (NumberingView) view;
			}
		}
		return null;
	}

	@Override
	public void remove(final LineExecutionContext executionContext, final ViewFactory viewFactory)
	{
		// nothing to do
	}

	@Override
	public String toString()
	{
		return "MarkerCommand [mMarker=" + mMarker + "]";
	}

	public PageView getOccurredOnPage()
	{
		return mOccurredOnPage;
	}

	public LineView getOccurredOnLine()
	{
		return mOccurredOnLine;
	}

	public ItemList<SpanItem> getItems()
	{
		// Before execute this returns the marker's own items; afterwards it returns the copy
		// extended with continuation items.
		return mItems == null ? mMarker.getItems() : mItems;
	}

	/**
	 * Concatenates the resolved text of each item. Page counts and page numbers are converted with
	 * the number pattern and format from the span style, using the page the marker occurred on.
	 */
	public String resolveText(final Language language)
	{
		final StringBuilder text = new StringBuilder();

		final AbstractPartInstance instance = this.getContext().getSpanContext().getCurrentInstance();
		// Starts at -1 so that the first MarkerRef item maps to index 0 of mInnerMarkerRefs.
		int innerMarkerRefCounter = -1;
		for (final SpanItem item : this.getItems())
		{
			if (item instanceof MarkerRef)
			{
				innerMarkerRefCounter++;
				// Nested references are matched to collected commands by position. With two
				// commands collected, a third MarkerRef item falls back to its own resolveText.
				if (mInnerMarkerRefs != null && innerMarkerRefCounter < mInnerMarkerRefs.size())
				{
					text.append(mInnerMarkerRefs.get(innerMarkerRefCounter).getText());
				}
				else
				{
					text.append(item.resolveText(instance, language));
				}
			}
			else if (item instanceof PageCount)
			{
				final PageCount pageCountItem = (PageCount) item;
				// A page count is resolved as the page number at the LAST position of the item's
				// scope.
				final Integer pageCount = AbstractPageNumberCommand.getPageNumberFrom(mMarker.getSpan(), mOccurredOnPage, pageCountItem.getScope(), PageNumberPosition.LAST, true);
				final SpanStyle spanStyle = mMarker.getSpan().getStyle();
				final NumberingPattern pattern = spanStyle.getProperty(MarkerProperties.PAGE_COUNT_PATTERN);
				final NumberingFormat format = spanStyle.getProperty(MarkerProperties.PAGE_COUNT_FORMAT);
				text.append(NumberingValueConverter.convert(format, pattern, pageCount));
			}
			else if (item instanceof PageNumber)
			{
				final PageNumber pageNumberItem = (PageNumber) item;
				final Integer pageNumber = AbstractPageNumberCommand.getPageNumberFrom(mMarker.getSpan(), mOccurredOnPage, pageNumberItem.getScope(), pageNumberItem.getPosition(), true);
				final SpanStyle spanStyle = mMarker.getSpan().getStyle();
				final NumberingPattern pattern = spanStyle.getProperty(MarkerProperties.PAGE_NUMBER_PATTERN);
				final NumberingFormat format = spanStyle.getProperty(MarkerProperties.PAGE_NUMBER_FORMAT);
				text.append(NumberingValueConverter.convert(format, pattern, pageNumber));
			}
			else
			{
				text.append(item.resolveText(instance, language));
			}
		}

		return text.toString();
	}

	public void addInnerMarkerRefCommand(final MarkerRefCommand cmd)
	{
		if (mInnerMarkerRefs == null)
		{
			mInnerMarkerRefs = new ArrayList<>();
		}
		mInnerMarkerRefs.add(cmd);
	}

	/**
	 * Visits the paragraph's DOM. Once it reaches the starting span in the starting part instance,
	 * it appends the items of each following span whose generated marker has the same name, and it
	 * aborts at the first span that does not have one.
	 */
	private static class ContinuationResolver extends DOMVisitorAdapter
	{
		private final DefaultItemList mItems;

		private final String mMarkerName;

		private final Span mStartAt;

		private final AbstractPartInstance mStartAtInstance;

		private boolean mStarted;

		public ContinuationResolver(final PartInstancePath instancePath, final DefaultItemList<?> itemList, final String markerName, final Span startAt, final AbstractPartInstance startAtInstance)
		{
			super(true, instancePath);
			mItems = itemList;
			mMarkerName = markerName;
			mStartAt = startAt;
			mStartAtInstance = startAtInstance;
		}

		@SuppressWarnings("unchecked")
		public DOMVisitorResult visitSpanStart(final Span element, final Map userData) throws DOMVisitorException
		{
			if (mStarted)
			{
				final Marker marker = element.getGeneratedMarker();
				if (marker != null && mMarkerName.equals(marker.getName()))
				{
					// continuation marker found
					for (final SpanItem item : marker.getItems())
					{
						mItems.add(item);
					}
					return DOMVisitorResult.CONTINUE;
				}
				// no continuation of this marker, so we stop looking for more elements to extend it
				return DOMVisitorResult.ABORT;
			}
			// Becomes true only when both the span and its current part instance match, so the
			// same span reached through another part instance does not start the collection.
			mStarted = mStartAt == element && mStartAtInstance == this.getCurrentInstance();
			return DOMVisitorResult.CONTINUE;
		}
	}

	public String getName()
	{
		return mMarker.getName();
	}

	@Override
	public String getLogInfo()
	{
		return "Marker " + this.getName();
	}

	@Override
	public String getLocalizedName()
	{
		return FormatterMessagesService.Instance.get().lineElementMarker(this.getName());
	}

	public Marker getMarker()
	{
		return mMarker;
	}

	public String getNumberingText()
	{
		return mNumberingText;
	}

}
