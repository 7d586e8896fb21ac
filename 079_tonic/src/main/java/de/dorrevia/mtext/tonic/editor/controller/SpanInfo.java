package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.format.exception.SpanOffsetConflictException;
import de.dorrevia.mtext.tonic.format.line.FormattingToken;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.InlineObjectView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.SpanView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Manages the relation between a {@link Span} and its formatted views.
 * 
 */
public class SpanInfo
{
	/**
	 * Ordered by offset, then by span item id. Equality and hash use the same two fields, so the
	 * view is not part of an entry's identity. Two views with the same offset and span item id
	 * therefore count as one entry in a FormattedViews set.
	 */
	static class ContentViewOffsetInfo implements Comparable
	{
		private final int			mOffset;
		private final int			mSpanItemId;
		private final ContentView	mView;

		public ContentViewOffsetInfo(int offset, ContentView view)
		{
			mOffset = offset;
			mView = view;
			// A null view is used only for search keys and gets span item id 0.
			mSpanItemId = mView != null ? view.getSpanItemId() : 0;
		}

		ContentView getView()
		{
			return mView;
		}

		public int getOffset()
		{
			return mOffset;
		}

		public int getSpanItemId()
		{
			return mSpanItemId;
		}

		@Override
		public int compareTo(Object o)
		{
			ContentViewOffsetInfo other = (ContentViewOffsetInfo) o;
			int result = mOffset - other.mOffset;
			// Offset equal?
			if (result == 0)
			{
				// Offsets are equal, so order by span item id
				result = mSpanItemId - other.mSpanItemId;
			}
			return result;
		}

		@Override
		public String toString()
		{
			return "(" + mOffset + "#" + mSpanItemId + ")";
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + mOffset;
			result = prime * result + mSpanItemId;
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			ContentViewOffsetInfo other = (ContentViewOffsetInfo) obj;
			if (mOffset != other.mOffset) return false;
			if (mSpanItemId != other.mSpanItemId) return false;
			return true;
		}
	}

	/**
	 * A sorted list of {@link ContentView}s with their associated offset in a span.
	 * 
	 */
	static class FormattedViews extends TreeSet<ContentViewOffsetInfo>
	{
		private static final long	serialVersionUID	= 1L;
		/**
		 * Each set holds the views of one formatting token. The span keeps one set per token in
		 * mViews.
		 */
		private final FormattingToken mToken;

		FormattedViews(FormattingToken token)
		{
			mToken = token;
		}
		
		public FormattingToken getToken()
		{
			return mToken;
		}
		
		/**
		 * Calculates the length of all registered views (or their values if
		 * specified)
		 * 
		 * @param includeInvisibleChars
		 *            <code>true</code> will include invisible characters like
		 *            &lt;NBS&gt; or &lt;LF&gt; in the length calculation
		 *            <code>false</code> excludes invisible characters in the
		 *            length calculation
		 * @return The length of all registered content views (or their values)
		 */
		public int length(boolean includeInvisibleChars)
		{
			int result = 0;

			// Entries here always carry a view, because null-view keys are only used for lookups
			// and never added.
			for (ContentViewOffsetInfo cnt : this) result += cnt.getView().length(includeInvisibleChars);

			return result;
		}
	}

	private final List<FormattedViews> mViews = new ArrayList<FormattedViews>();
	private final Span mSpan;

	/**
	 * {@link Iterator} for iterating elements in {@link SpanInfo#mViews}
	 * 
	 */
	class ContentViewOffsetInfoIterator implements Iterator<SpanInfo.ContentViewOffsetInfo>
	{
		/**
		 * Index of the set holding the element last returned by next(), as long as hasNext() was
		 * not called in between.
		 */
		private int											mIndex	= 0;
		private Iterator<ContentViewOffsetInfo>	mCurrent;

		public ContentViewOffsetInfoIterator()
		{
			// Assumes mViews is not empty. values() checks this before creating the iterator.
			mCurrent = mViews.get(mIndex).iterator();
		}

		@Override
		public boolean hasNext()
		{
			// Looks only one set ahead. This relies on no set in mViews ever being empty, which
			// holds because addViewOffset fills a new set at once and removeAssociation drops
			// emptied sets.
			if (mCurrent.hasNext()) return true;
			mIndex++;
			if (mIndex >= mViews.size()) return false;
			mCurrent = mViews.get(mIndex).iterator();
			return mCurrent.hasNext();
		}

		@Override
		public ContentViewOffsetInfo next()
		{
			if (mCurrent.hasNext()) return mCurrent.next();
			mIndex++;
			if (mIndex >= mViews.size()) throw new NoSuchElementException();
			mCurrent = mViews.get(mIndex).iterator();
			return mCurrent.next();
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
		
		public int getIndex()
		{
			return mIndex;
		}
	}

	public SpanInfo(Span span)
	{
		mSpan = span;
	}

	/**
	 * Stores the content view for a calculated offset
	 * 
	 * @param offset
	 *            The offset in span
	 * @param view
	 *            The view (renderText)
	 * @param replace
	 *            <code>true</code> will replace a view if an equal one is already registered
	 * @throws SpanOffsetConflictException
	 */
	void addViewOffset(final int offset, final ContentView view, final boolean replace) throws SpanOffsetConflictException
	{
		// Do not register hyphen views
		if (view.isHyphenView()) return;

		final ContentViewOffsetInfo offsetInfo = new ContentViewOffsetInfo(offset, view);
		
		FormattedViews current = findViewsForToken(view.getToken());
		if (current == null)
		{
			current = new FormattedViews(view.getToken());
			mViews.add(current);
		}

		// contains() goes by compareTo, so a match means the same offset and the same span item
		// id.
		if (current.contains(offsetInfo))
		{
			// Replace old view...
			final ContentViewOffsetInfo previous = current.ceiling(offsetInfo);
			final ContentView previousView = previous.getView();
			// A conflict is raised only when replacing is not allowed and the old view still has a
			// parent. A detached old view is always replaced.
			if (!replace && previousView.getParent() != null)
			{
				String viewValue = view.getValue(false);
				if (Utils.isEmpty(viewValue))
				{
					// An empty view over a forced line break is dropped silently and the old entry
					// stays.
					if (previousView.isForcedLineBreak()) return;
					viewValue = "(empty-view)";
				}
				throw new SpanOffsetConflictException(
						"Duplicate view offset registration for offset " + offset + ", view " + viewValue + " and span " + mSpan.getLogId());
			}

			// Remove first, because TreeSet.add keeps the existing equal element and would ignore
			// the new one.
			current.remove(previous);
			current.add(offsetInfo);
		}
		else
		{
			current.add(offsetInfo);
		}
	}

	ContentViewOffsetInfo findViewInfo(final ContentView view)
	{
		final FormattedViews current = findViewsForToken(view.getToken());
		if (current == null) return null;

		for (ContentViewOffsetInfo info : current)
		{
			// Matches by identity, not equals.
			if (info.mView == view) return info;
		}

		return null;
	}
	
	public FormattedViews findViewsForToken(FormattingToken token)
	{
		for (FormattedViews p : mViews)
		{
			if (p.getToken().equals(token)) return p;
		}
		return null;
	}

	ContentViewOffsetInfo findViewInfo(final int index, final int offset)
	{
		return findViewInfo(getViews(index), offset);
	}

	/**
	 * Searches and returns the {@link ContentViewOffsetInfo} with the next lower or equal offset position than the offset given in the parameters
	 */
	private ContentViewOffsetInfo findViewInfo(SortedSet<ContentViewOffsetInfo> views, final int offset)
	{
		// The key (offset + 1, id 0) makes headSet hold every entry with an offset up to the given
		// one, assuming ids are not negative. Example: for offset 5 the key is (6#0); (5#3) is
		// included, (6#1) is not, and last() gives the greatest remaining entry.
		final ContentViewOffsetInfo key = new ContentViewOffsetInfo(offset + 1, null);
		final SortedSet<ContentViewOffsetInfo> headSet = views.headSet(key);
		return headSet.isEmpty() ? null : headSet.last();
	}

	ContentView findView(final int index, final int offset)
	{
		final ContentViewOffsetInfo info = findViewInfo(index, offset);
		return info == null ? null : info.getView();
	}
	
	/**
	 * Searches the view registry of the span for an {@link InlineObjectView} that refers to the specified {@link ParentedView}. That view is the <b>original</b> view
	 * of the inline object view. Returns <code>null</code> if no inline view was registered for the specified view.
	 */
	InlineObjectView findInlineView(final ParentedView original)
	{
		// Returns the first match, in mViews order and then in offset order.
		ContentViewOffsetInfo match = mViews.stream().flatMap(cvo -> cvo.stream()).filter(cv -> (cv.mView instanceof InlineObjectView))
				.filter(iv -> ((InlineObjectView)iv.mView).getOriginalView() == original).findFirst().orElse(null);

		return match == null ? null : (InlineObjectView)match.mView;
	}

	/**
	 * Returns the index of the specified {@link ContentView} in the mapping of the span formatted views
	 * 
	 * @param view
	 *            The view whose index should be returned
	 * @return The index or -1 if view was not found
	 */
	int getViewIndex(ContentView view)
	{
		if (view != null)
		{
			for (int i = 0; i < mViews.size(); ++i)
			{
				final SortedSet<ContentViewOffsetInfo> current = mViews.get(i);
				for (final ContentViewOffsetInfo info : current)
				{
					if (view == info.getView()) return i;
				}
			}
		}
		return -1;
	}

	void removeAssociation(final ContentView view)
	{
		// Removes only the first entry whose view equals the given one.
		final Iterator<ContentViewOffsetInfo> iterator = values();
		while (iterator.hasNext())
		{
			final ContentViewOffsetInfo entry = iterator.next();
			if (view.equals(entry.getView()))
			{
				// The cast holds because a found entry means mViews was not empty, so values()
				// returned a ContentViewOffsetInfoIterator.
				final int index = ((ContentViewOffsetInfoIterator)iterator).getIndex();
				final SortedSet<ContentViewOffsetInfo> current = mViews.get(index);
				current.remove(entry);
				// Remove empty tree sets
				if (current.isEmpty()) mViews.remove(index);
				// Must return here. mViews may have changed, so the iterator is no longer valid.
				return;
			}
		}
	}

	boolean isEmpty()
	{
		return !values().hasNext();
	}

	/**
	 * Returns an iterator of all {@link ContentView}s registered for a span.
	 * 
	 * @return An iterator of all {@link ContentView}s or an empty iterator if no content views were registered for a span
	 */
	Iterator<ContentViewOffsetInfo> values()
	{
		if (mViews.isEmpty()) return Collections.emptyIterator();

		return new ContentViewOffsetInfoIterator();
	}

	Iterator<ContentViewOffsetInfo> values(int index)
	{
		if (mViews.isEmpty()) return Collections.emptyIterator();

		return getViews(index).iterator();
	}

	/**
	 * Returns the last registered content view
	 * 
	 * @return The last registered content view or <code>null</code> if no {@link ContentView} was registered
	 */
	ContentView getLastView()
	{
		// MAX_VALUE is clamped to the last set. last() is its entry with the highest offset.
		FormattedViews views = getViews(Integer.MAX_VALUE);
		return views.isEmpty() ? null : views.last().getView();
	}

	Span getSpan()
	{
		return mSpan;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Identity of a SpanInfo is its span only; registered views do not count.
		result = prime * result + ((mSpan == null) ? 0 : mSpan.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		SpanInfo other = (SpanInfo) obj;
		if (mSpan == null)
		{
			if (other.mSpan != null) return false;
		}
		else if (!mSpan.equals(other.mSpan)) return false;
		return true;
	}

	/**
	 * Walks the views in ascending offset order. It keeps the correction of the last view starting
	 * before the position and stops at the first view starting at or after it.
	 */
	int getTreePositionOffsetCorrection(TreePosition position, int index)
	{
		if (mViews.isEmpty()) return 0;

		int result = 0;
		final Iterator<ContentViewOffsetInfo> iterator = getViews(index).iterator();
		while (iterator.hasNext())
		{
			final ContentViewOffsetInfo viewInfo = iterator.next();

			final ContentView view = viewInfo.getView();
			// Position lies behind the start of this view
			if (position.getOffset() > viewInfo.getOffset())
			{
				if (view instanceof SpanView)
				{
					result = view.viewOffsetCorrection(position.getOffset() - viewInfo.getOffset(), false);
				}
				else if (!view.isHyphenView())
				{
					// A visible non-span view needs no offset correction
					result = 0;
				}
				continue;
			}
			// Position at the start of a visible view
			if (position.getOffset() == viewInfo.getOffset() && !view.isHyphenView())
			{
				// No offset correction
				result = 0;
			}
			// Position before the first view
			else if (getViews(index).first().equals(viewInfo) && (position.getOffset() < viewInfo.getOffset() && !view.isHyphenView()))
			{
				// Negative distance for a position before the first view. Example: position 2 and
				// first view at 5 give -3.
				result = position.getOffset() - viewInfo.getOffset();
			}
			break;
		}
		return result;
	}

	private FormattedViews getViews(int index)
	{
		// Out-of-range indexes are clamped. With 3 sets, -1 maps to 0 and 7 maps to 2. When mViews
		// is empty, a new empty set is returned and it is not stored.
		return mViews.isEmpty() ? new FormattedViews(new FormattingToken()) : mViews.get(Math.max(0, Math.min(mViews.size() - 1, index)));
	}

	/**
	 * Returns a list of the first {@link ContentView} of each formatted view set that belongs to a specified span item (referenced by its id)
	 * 
	 * @param spanItemId
	 *            The id of the span item whose views should be found.
	 * @return The list (maybe empty) of the found views.
	 */
	public List<ContentView> getSpanViewsByItemId(int spanItemId)
	{
		// At most one view per set: the one with the lowest offset carrying that id.
		List<ContentView> result = new ArrayList<>();
		for (FormattedViews formattedView : mViews)
		{
			Iterator<ContentViewOffsetInfo> itr = formattedView.iterator();
			while (itr.hasNext())
			{
				ContentViewOffsetInfo info = itr.next();
				if (info.getSpanItemId() == spanItemId)
				{
					result.add(info.getView());
					break;
				}
			}
		}
		return result;
	}
	
	ContentView findView(AbstractPartInstance instance)
	{
		for (FormattedViews formattedViews : mViews)
		{
			Iterator<ContentViewOffsetInfo> iter = formattedViews.iterator();
			while (iter.hasNext())
			{
				ContentViewOffsetInfo contentViewOffsetInfo = iter.next();
				String elementId = contentViewOffsetInfo.getView().getElementId();
				// Compares only the part after the first '.'. Without a '.' the whole id is
				// compared. Example: "x.42" matches generated id 42.
				if (elementId != null && elementId.substring(elementId.indexOf('.') + 1).equalsIgnoreCase(Long.toString(instance.getGeneratedId())))
				{
					return contentViewOffsetInfo.getView();
				}
			}
		}
		return null;
	}
}
