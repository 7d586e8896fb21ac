package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.diff.propgroup.DOMDiffProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DiffType;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import de.dorrevia.mtext.tonic.view.ViewVisitorAdapter;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;

import java.util.List;
import java.util.Map;

/**
 * Visitor that walks the view tree once and keeps the difference view found before or after a
 * start position. The search state lives in the instance, so each search creates a new one.
 */
public class DOMDifferenceViewFinder extends ViewVisitorAdapter
{
	protected ViewTreePosition mPosition;
	protected ParentedView mOriginal;
	protected DiffType mType;
	protected boolean mForward;

	/**
	 * Backward only: mPrevious is the first view of the run before the current one. mResult is the
	 * first view of the current run (backward) or the candidate (forward).
	 */
	protected ParentedView mPrevious;
	protected ParentedView mResult;
	
	protected boolean mStartFound;


	private DOMDifferenceViewFinder()
	{
	}
	
	protected void init(
		ViewTreePosition position,
		ParentedView view,
		boolean forward)
	{
		mPosition = position;
		mOriginal = position.resolve(view);
		mType = getDiffType(mOriginal);
		mForward = forward;
		
		mPrevious = null;
		mResult = null;
		
		mStartFound = false;
	}

	private static DiffType getDiffType(ParentedView view)
	{
		return view.getProperty(DOMDiffProperties.DIFF_TYPE);
	}

	/**
	 * Find the next difference.
	 * 
	 * <p>If a suitable difference was found, it is returned. The type of the difference is the return value of <code>view.getProperty(DOMDiffProperties.<em>DIFF_TYPE</em>)</code>.  
	 * If no suitable difference was found, <code>null</code> is returned.</p>
	 * 
	 * @param position Position to start the search from.
	 * @param view view to start the search from
	 * @param forward <code>true</code> to search forward from the start position; 
	 *        <code>false</code> to search backward
	 * @return If a difference was found, its associated content view or a suitable parent in case
	 *         of a line break or a move anchor. Else <code>null</code>. 
	 */
	public static ParentedView findNextDifference(
		ViewTreePosition position,
		ParentedView view,
		boolean forward)
	{
		return new DOMDifferenceViewFinder().doFindNextDifference(
			position,
			view,
			forward);
	}

	/**
	 * Find the next difference after a difference starting at the given position.
	 * 
	 * <p>If the given position is not within a difference, the start view of this difference is returned.</p> 
	 * 
	 * <p>If a suitable difference was found, it is returned; else <code>null</code>.</p>
	 * 
	 * @param position Position to start the search from.
	 * @param start Any view starting or ending at the given view position.
	 * @return The complete view of the difference or the next difference after the difference or <code>null</code>.
	 */
	public static ParentedView findDifferenceEnd(
		ViewTreePosition position,
		ParentedView start)
	{
		return new DOMDifferenceEndViewFinder().doFindDifferenceEnd(
			position,
			start);
	}
	
	protected ParentedView doFindNextDifference(
		ViewTreePosition position,
		ParentedView view,
		boolean forward)
	{
		init(position, view, forward);
		
		// The whole document is visited, not only the start region, so a search can cross pages
		// and regions.
		ViewFinder.getParentDocumentView(view).accept(this, null);
		
		if (mResult != null)
		{
			ViewTreePosition resultPosition = new ViewTreePosition(mResult);
			// A hit at the start's own text position is the difference the caret is already on.
			// Forward there is then none; backward the run before it is returned.
			if (ViewFinder.isEqualTextPosition(resultPosition, position, view))
			{
				return mForward ? null : mPrevious;
			}
		}

		return mResult;
	}
	
	public ViewVisitorResult visitPageStart(PageView element, Map userData)
	{
		List<RegionView> regions = element.getRegions();
		// Regions are visited in vertical order rather than child order. The children are then
		// skipped because they were already visited here.
		regions.sort(new ViewFinder.SinglePageRegionViewVerticalPositionComparator(true));
		for (RegionView region : regions)
		{
			if (region.accept(this, userData) == ViewVisitorResult.ABORT)
			{
				return ViewVisitorResult.ABORT;
			}
		}
		return ViewVisitorResult.SKIP_CHILDREN;
	}

	@Override
	public ViewVisitorResult visitRegionStart(RegionView element, Map userData)
	{
		// A difference never spans regions. After the start, a new region drops the candidate.
		// Before it, in a backward search, the current run is closed and kept in mPrevious.
		if (mStartFound)
		{
			mResult = null;
		}
		else
		{
			if (!mForward)
			{
				if (mResult != null)
				{
					mPrevious = mResult;
				}
				mResult = null;
			}
		}

		return super.visitRegionStart(element, userData);
	}
	
	@Override
	public ViewVisitorResult visitSpanStart(SpanView element, Map userData)
	{
		return checkView(element);
	}

	@Override
	public ViewVisitorResult visitSymbolStart(SymbolView element, Map userData)
	{
		return checkView(element);
	}

	protected ViewVisitorResult checkView(ParentedView view)
	{
		if (mStartFound)
		{
			return onAfterStartFound(view);
		}

		if (mOriginal == view)
		{
			return onStartFound(view);
		}

		return onBeforeStartFound(view);
	}

	/**
	 * Backward: tracks runs of equal diff type. A view without a type ends the run. Forward search
	 * ignores all views before the start.
	 */
	protected ViewVisitorResult onBeforeStartFound(ParentedView view)
	{
		if (!mForward)
		{
			DiffType type = getDiffType(view);
			if (type != null)
			{
				if (mResult == null)
				{
					mResult = view;
				}
				else if (getDiffType(mResult) != type)
				{
					mPrevious = mResult;
					mResult = view;
				}
			}
			else
			{
				if (mResult != null)
				{
					mPrevious = mResult;
				}
				mResult = null;
			}
		}
		return ViewVisitorResult.CONTINUE;
	}

	/**
	 * Backward: a start inside a typed view (offset > 0) whose type differs from the run yields
	 * the start view itself. At offset 0 the current run is kept or, if there is none, the
	 * previous run is returned.
	 */
	protected ViewVisitorResult onStartFound(ParentedView view)
	{
		mStartFound = true;
		if (!mForward)
		{
			DiffType type = getDiffType(view);
			if (mResult == null)
			{
				if (mPosition.getOffset() > 0 && type != null)
				{
					mResult = view;
				}
				else
				{
					mResult = mPrevious;
				}
			}
			else 
			{
				if (mPosition.getOffset() > 0 && type != null && type != getDiffType(mResult))
				{
					mResult = view;
				}
			}
			return ViewVisitorResult.ABORT;
		}
		mResult = view;
		return ViewVisitorResult.CONTINUE;
	}

	/**
	 * Forward: views with the current run's type are skipped. The first typed view at another text
	 * position is the result. A typed view at the start position joins the run; an untyped view
	 * clears the candidate.
	 */
	protected ViewVisitorResult onAfterStartFound(ParentedView view)
	{
		// search until diff type changes
		DiffType type = getDiffType(view);
		if (type != null)
		{
			if (mResult != null && mType == type)
			{
				return ViewVisitorResult.CONTINUE;
			}
			
			mResult = view;
			
			// abort after first view
			if (!ViewFinder.isEqualTextPosition(new ViewTreePosition(view), mPosition, view))
			{
				return ViewVisitorResult.ABORT;
			}
			
			mType = type;
		}
		else
		{
			mResult = null;
		}
		return ViewVisitorResult.CONTINUE;
	}

	/**
	 * Finds the last view of the difference at the position, searching only the enclosing region.
	 */
	private static class DOMDifferenceEndViewFinder extends DOMDifferenceViewFinder
	{
		@Override
		protected void init(
			ViewTreePosition position,
			ParentedView view,
			boolean forward)
		{
			super.init(position, view, forward);

			// if at end of begin and same type like type before, consider same difference
			
			ContentView contentView = position.resolveContentView(view);
			// Caret at the end of the start view, e.g. offset 5 in a view of length 5: the type is
			// cleared so the following view can begin the difference.
			if (contentView != null && contentView.length(false) == position.getOffset())
			{
				// if at end of start view, set no type to get extended
				mType = null;
			}
			
			// Inside a difference, the start view is already the first candidate.
			if (mType != null)
			{
				mResult = mOriginal;
			}
		}
		
		protected ParentedView doFindDifferenceEnd(
			ViewTreePosition position,
			ParentedView start)
		{
			init(position, start, true);

			ViewFinder.getParentView(start, RegionView.class).accept(this, null);
			
			return mResult;
		}
		
		@Override
		protected ViewVisitorResult onBeforeStartFound(ParentedView view)
		{
			return ViewVisitorResult.CONTINUE;
		}

		@Override
		protected ViewVisitorResult onStartFound(ParentedView view)
		{
			mStartFound = true;
			return ViewVisitorResult.CONTINUE;
		}

		@Override
		protected ViewVisitorResult onAfterStartFound(ParentedView view)
		{
			DiffType type = getDiffType(view);
			// Only a view at the start text position may begin the difference, and an empty typed
			// view is not taken. Any other view ends the search with null.
			if (mResult == null)
			{
				// first view after start found
				if (ViewFinder.isEqualTextPosition(new ViewTreePosition(view), mPosition, view))
				{
					mType = type;

					if (type != null)
					{
						ContentView contentView = (ContentView) view;

						if (contentView.length(false) > 0)
						{
							mResult = view;
						}
					}

					return ViewVisitorResult.CONTINUE;
				}
				
				return ViewVisitorResult.ABORT;
			}
			
			// the next view may have the same type: accept this as the end of the
			// difference
			if (mType == type)
			{
				mResult = view;
				return ViewVisitorResult.CONTINUE;
			}
			
			return ViewVisitorResult.ABORT;
		}
	}
}
