/*
 * Walks the view tree to find the span or symbol view where a run of difference-marked views
 * starts or ends, relative to a tree position. findNextDifference runs a fresh finder over the
 * whole document. Pages visit their regions themselves, after sorting them, and every span and
 * symbol goes through checkView. checkView calls the before-start, at-start or after-start hook
 * depending on whether the original view has been reached yet. findDifferenceEnd uses the nested
 * subclass, which visits only the original's region and extends the result while the diff type
 * stays the same. init must set the shared fields before each traversal.
 */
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

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This view finder allows to find the next difference view from a given tree position where a difference begins or ends when moving forward or backward in
 * a page or a document.
 *
 */
public class DOMDifferenceViewFinder extends ViewVisitorAdapter
{
	protected ViewTreePosition mPosition;
	protected ParentedView mOriginal;
	/**
	 * Used only by the backward search: the difference run seen before the one now open, returned
	 * when the position falls at the start of the current run.
	 */
	protected ParentedView mPrevious;
	/**
	 * The candidate answer. In a backward search it is the first view of the currently open run,
	 * and it is null while no run is open.
	 */
	protected ParentedView mResult;
	/**
	 * The diff type of the run being followed. It starts as the type of the view under the
	 * position and is updated only in onAfterStartFound.
	 */
	protected DiffType mType;
	protected boolean mForward;
	/**
	 * Set once checkView meets mOriginal by identity. From then on views go to onAfterStartFound.
	 */
	protected boolean mStartFound;

	/**
	 * Instances come only from the static entry points, and each search gets a fresh finder
	 * because all of its state lives in the fields.
	 */
	private DOMDifferenceViewFinder()
	{}

	protected void init(ViewTreePosition position, ParentedView original, boolean forward)
	{
		this.mPosition = position;
		// The view actually under the position. checkView compares each visited view against it by
		// reference.
		this.mOriginal = position.resolve(original);
		this.mType = getDiffType(this.mOriginal);
		this.mForward = forward;
		this.mPrevious = null;
		this.mResult = null;
		this.mStartFound = false;
	}

	private static DiffType getDiffType(ParentedView view)
	{
		return view.getProperty(DOMDiffProperties.DIFF_TYPE);
	}

	/**
	 * Returns the first view of the next difference run in the given direction, or null when there
	 * is none.
	 */
	public static ParentedView findNextDifference(ViewTreePosition tp, ParentedView start, boolean forward)
	{
		final DOMDifferenceViewFinder finder = new DOMDifferenceViewFinder();

		return finder.doFindNextDifference(tp, start, forward);
	}

	/**
	 * Returns the last view of the difference run at the position, or null when the position is
	 * not inside a non-empty run.
	 */
	public static ParentedView findDifferenceEnd(ViewTreePosition tp, ParentedView start)
	{
		final DOMDifferenceEndViewFinder finder = new DOMDifferenceEndViewFinder();

		return finder.doFindDifferenceEnd(tp, start);
	}

	protected ParentedView doFindNextDifference(ViewTreePosition position, ParentedView original, boolean forward)
	{
		this.init(position, original, forward);

		// The traversal starts at the document root rather than at the start view, so the backward
		// search can see every run that precedes it.
		ViewFinder.getParentDocumentView(original).accept(this, null);

		// If the result sits at the same text position as the start, the caret is already at that
		// run. Forward then reports nothing, and backward falls back to the run before it.
		if (this.mResult != null && ViewFinder.isEqualTextPosition(new ViewTreePosition(this.mResult), position, original))
		{
			return this.mForward ? null : this.mPrevious;
		}
		else
		{
			return this.mResult;
		}
	}

	@Override
	public ViewVisitorResult visitPageStart(PageView view, Map userData)
	{
		final List<RegionView> regionViews = view.getRegions();

		// Sorts the page's region list in place. Returning SKIP_CHILDREN keeps the default
		// traversal from visiting these regions a second time, and an ABORT from any region stops
		// the page.
		regionViews.sort(new ViewFinder.SinglePageRegionViewVerticalPositionComparator(true));

		for (RegionView regionView : regionViews)
		{
			if (regionView.accept(this, userData) == ViewVisitorResult.ABORT)
			{
				return ViewVisitorResult.ABORT;
			}
		}
		return ViewVisitorResult.SKIP_CHILDREN;
	}

	@Override
	public ViewVisitorResult visitRegionStart(RegionView view, Map userData)
	{
		// A region boundary closes any open run. After the start is found the candidate is
		// dropped, and in a backward search the open run moves to mPrevious.
		if (this.mStartFound)
		{
			this.mResult = null;
		}
		else if (this.mForward)
		{
		}
		else
		{
			if (this.mResult != null)
			{
				this.mPrevious = this.mResult;
			}
			this.mResult = null;
		}
		return super.visitRegionStart(view, userData);
	}

	@Override
	public ViewVisitorResult visitSpanStart(SpanView view, Map map)
	{
		return this.checkView(view);
	}

	@Override
	public ViewVisitorResult visitSymbolStart(SymbolView view, Map map)
	{
		return this.checkView(view);
	}

	protected ViewVisitorResult checkView(ParentedView view)
	{
		if (this.mStartFound)
		{
			return this.onAfterStartFound(view);
		}
		else
		{
			if (this.mOriginal == view)
			{
				return this.onStartFound(view);
			}
			else
			{
				return this.onBeforeStartFound(view);
			}
		}
	}

	/**
	 * Backward tracking of runs. Example: A(insert), B(insert), C(none), D(delete), then the
	 * original. A opens a run, B keeps A, C moves A to mPrevious and closes the run, and D opens a
	 * new run.
	 */
	protected ViewVisitorResult onBeforeStartFound(ParentedView view)
	{
		if (this.mForward)
		{
		}
		else
		{
			final DiffType type = getDiffType(view);

			if (type != null)
			{
				if (this.mResult == null)
				{
					this.mResult = view;
				}
				else if (getDiffType(this.mResult) != type)
				{
					this.mPrevious = this.mResult;
					this.mResult = view;
				}
			}
			else
			{
				if (this.mResult != null)
				{
					this.mPrevious = this.mResult;
				}
				this.mResult = null;
			}
		}
		return ViewVisitorResult.CONTINUE;
	}

	/**
	 * Forward search records the original and goes on. Backward search settles the answer and
	 * aborts: with an offset above 0 the original counts if it carries a type that no open run
	 * already has, and otherwise the open run or mPrevious is kept.
	 */
	protected ViewVisitorResult onStartFound(ParentedView view)
	{
		this.mStartFound = true;
		if (this.mForward)
		{
			this.mResult = view;
			return ViewVisitorResult.CONTINUE;
		}
		else
		{
			final DiffType type = getDiffType(view);

			if (this.mResult == null)
			{
				if (this.mPosition.getOffset() > 0 && type != null)
				{
					this.mResult = view;
				}
				else
				{
					this.mResult = this.mPrevious;
				}
			}
			else if (this.mPosition.getOffset() > 0 && type != null && type != getDiffType(this.mResult))
			{
				this.mResult = view;
			}

			return ViewVisitorResult.ABORT;
		}
	}

	/**
	 * The first typed view after a gap, or with a type other than mType, becomes the result and
	 * stops the search. The only exception is a view still at the start's text position, which
	 * just takes over mType. An untyped view clears the result.
	 */
	protected ViewVisitorResult onAfterStartFound(ParentedView view)
	{
		final DiffType type = getDiffType(view);

		if (type != null)
		{
			if (this.mResult == null || this.mType != type)
			{
				this.mResult = view;

				if (!ViewFinder.isEqualTextPosition(new ViewTreePosition(view), this.mPosition, view))
				{
					// Difference found
					return ViewVisitorResult.ABORT;
				}
				this.mType = type;
			}
			return ViewVisitorResult.CONTINUE;
		}
		else
		{
			this.mResult = null;
			return ViewVisitorResult.CONTINUE;
		}
	}

	/**
	 * Finds where the run at the position ends instead of where the next one begins.
	 */
	private static class DOMDifferenceEndViewFinder extends DOMDifferenceViewFinder
	{
		@Override
		protected void init(ViewTreePosition position, ParentedView original, boolean forward)
		{
			super.init(position, original, forward);

			final ContentView view = position.resolveContentView(original);

			// When the offset equals the content length, the position sits at the end of the view,
			// so the original's run is not taken as the current one.
			if (view != null && view.length(false) == position.getOffset())
			{
				this.mType = null;
			}
			if (this.mType != null)
			{
				this.mResult = this.mOriginal;
			}
		}

		protected ParentedView doFindDifferenceEnd(ViewTreePosition position, ParentedView original)
		{
			this.init(position, original, true);

			final RegionView startRegion = ViewFinder.getParentView(original, RegionView.class);

			// Only the region holding the original is visited, so a run never extends past its
			// region.
			startRegion.accept(this, null);
			return this.mResult;
		}

		@Override
		protected ViewVisitorResult onBeforeStartFound(ParentedView view)
		{
			return ViewVisitorResult.CONTINUE;
		}

		@Override
		protected ViewVisitorResult onStartFound(ParentedView view)
		{
			// The start view itself is not evaluated. Any preset result already came from init.
			this.mStartFound = true;

			return ViewVisitorResult.CONTINUE;
		}

		@Override
		protected ViewVisitorResult onAfterStartFound(ParentedView view)
		{
			// With no result yet, views at the start's text position adopt their type, and a
			// non-empty typed view becomes the result. Otherwise views of the same mType extend
			// the result, and a different type or a new position ends the search.
			final DiffType type = getDiffType(view);

			if (this.mResult == null)
			{
				if (ViewFinder.isEqualTextPosition(new ViewTreePosition(view), this.mPosition, view))
				{
					this.mType = type;
					if (type != null && ((ContentView) view).length(false) > 0)
					{
						this.mResult = view;
					}
				}
				else
				{
					// Difference end found
					return ViewVisitorResult.ABORT;
				}
			}
			else if (this.mType == type)
			{
				this.mResult = view;
			}
			else
			{
				// Difference end found
				return ViewVisitorResult.ABORT;
			}
			return ViewVisitorResult.CONTINUE;
		}
	}
}
