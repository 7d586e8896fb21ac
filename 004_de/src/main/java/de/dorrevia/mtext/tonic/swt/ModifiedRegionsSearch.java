package de.dorrevia.mtext.tonic.swt;

import de.dorrevia.mtext.tonic.editor.controller.RotationHandler;
import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.format.partial.ModifiedViewInfo;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.IViewChangeHandler;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.ViewComparator;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import de.dorrevia.mtext.tonic.view.propgroup.DocumentViewProperties;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.Iterator;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Performs a search procedure for modified regions of a document view.
 */
public class ModifiedRegionsSearch
{
	/**
	 * Reference to the viewport tracker object.
	 */
	private final ViewportTracker mViewportTracker;
	
	/**
	 * The area that has to be repainted. 
	 */
	private Rectangle mRepaintArea;
	
	public ModifiedRegionsSearch(ViewportTracker viewportTracker)
	{
		mViewportTracker = viewportTracker;
	}
	
	/**
	 * Compares the previous and current view trees and collects the screen area of every added,
	 * removed or modified view. Returns null if no change touches the visible area. The result is
	 * also kept for getRepaintArea.
	 */
	public Rectangle findModifiedRegion(
		Rectangle visibleArea,
		DocumentView previous,
		DocumentView current)
	{
		Handler handler = new Handler(visibleArea);
		ViewComparator comparator = new ViewComparator(handler);
		comparator.compare(previous, current);
		mRepaintArea = handler.getRepaintArea();
		
		return mRepaintArea;
	}
	
	/**
	 * Positions are resolved against the current tree only, so every position must still exist in
	 * it.
	 */
	public Rectangle findModifiedRegion(
		Rectangle visibleArea,
		DocumentView current,
		Iterator<ModifiedViewInfo> modifiedViews)
	{		
		ModifiedAreaProvider repaintAreaProvider = new ModifiedAreaProvider(visibleArea);
		while (modifiedViews.hasNext()) {
			ModifiedViewInfo modifiedViewInfo = modifiedViews.next();
			ViewTreePosition modifiedViewPosition = modifiedViewInfo.getPosition();
			ParentedView resolvedView = modifiedViewPosition.resolve(current);
			de.dorrevia.mtext.tonic.view.proptypes.Point viewAbsPosOnPage = ViewPropertiesHandler.getAbsolutePosition(resolvedView);
			repaintAreaProvider.evaluateModifiedView(viewAbsPosOnPage, resolvedView);
		}
		
		mRepaintArea = repaintAreaProvider.getRepaintArea();
		return mRepaintArea;
	}
	
	/**
	 * Result of the most recent search of either kind, or null before the first search.
	 */
	public Rectangle getRepaintArea()
	{
		return mRepaintArea;
	}
	
	/**
	 * This class is responsible for evaluating and checking those views that are
	 * changed or modified and then provide the area that has to be repainted.
	 * 
	 * <p>For this purpose the view to be checked has to be in sync with the editor's
	 * document view and have correct size, if the size calculation is needed. So, 
	 * what exactly has to be done with the original and new views depends on the
	 * user's requirement. 
	 */
	private class ModifiedAreaProvider
	{
		/**
		 * The visible area of the monitor that represents the editor's visible area.
		 */
		private final Rectangle mVisibleArea;
		
		/**
		 * The region that should be repainted. Is used for one region and add new
		 * unions/collisions of adjacent region because for this a new rectangle cannot
		 * be constructed.
		 */
		private Rectangle mRepaintArea;
		
		public ModifiedAreaProvider(Rectangle visibleArea)
		{
			mVisibleArea = visibleArea;
		}
		
		/**
		 * Checks the given view if any region has to be repainted. If so, the region
		 * gets merged with the {@link #mRepaintArea}.
		 * 
		 * @param absPagePos
		 * 	The absolute position of the view on its page.
		 * @param view
		 * 	The view to be checked.
		 */
		public void evaluateModifiedView(Point absPagePos, ParentedView view)
		{			
			/*
			 * Get the size of this view and set this value to a point that defines
			 * the second position of this view. Calculate the rotation and set the
			 * values of the size correctly. The second point has to be calculated here
			 * because the generic RotationHandler can't handle this kind of needs.
			 */
			Point size = view.getSize();
			// A view without a size is treated as zero-sized, so it still yields a rectangle at
			// its position.
			size = size != null ? size : Point.valueOf(0, 0);
			// The far corner is built before rotation so both corners pass through the same
			// rotation.
			Point rotatedSizePoint = RotationHandler.adjustToRenderPositionIfNeeded(
				view, 
				Point.valueOf(absPagePos.getX() + size.getX(), absPagePos.getY() + size.getY()));
			
			/*
			 * Now get the absolute positions of the view relative to the current page, 
			 * so the absolute position of the editor has to be calculated. For this
			 * the page's absolute position (usually 0/0, if it's not a multipaged view)
			 * and the view's size. Afterwards the real width, height, x and y has to be
			 * determined from the points.
			 */
			Point rotatedPoisition = RotationHandler.adjustToRenderPositionIfNeeded(view, absPagePos);
			
			// Rotation can swap which corner is smaller, so the top-left is the per-axis minimum
			// and the extents are absolute differences. Example: corners (100,50) and (40,80) give
			// x=40, y=50, width=60, height=30.
			int x = rotatedSizePoint.getX() < rotatedPoisition.getX() ? rotatedSizePoint.getX() : rotatedPoisition.getX();
			int y = rotatedSizePoint.getY() < rotatedPoisition.getY() ? rotatedSizePoint.getY() : rotatedPoisition.getY();
			int width = Math.abs(rotatedSizePoint.getX() - rotatedPoisition.getX());
			int height = Math.abs(rotatedSizePoint.getY() - rotatedPoisition.getY());
			Point absEditorPos = getAbsoluteEditorPosition(Point.valueOf(x, y), view);
			
			/*
			 * Now get the actual visible area of the window and check the current 
			 * absolute position of the object and the modified objects size. This the
			 * region is set, if the visible area intersects with this new region.
			 */
			Rectangle r = new Rectangle(absEditorPos.getX(), absEditorPos.getY(), 
				mViewportTracker.mptToScreenDistX(width), mViewportTracker.mptToScreenDistY(height));
			// Only regions touching the visible area are collected. The first one is kept as is,
			// and later ones are merged into it in place.
			if (mVisibleArea.intersects(r)) {
				if (mRepaintArea == null) mRepaintArea = r;
				else mRepaintArea.add(r);
			}
		}
		
		/**
		 * Returns the absolute editor position of the given view relative to
		 * the page. The absolute position are the absolute position of the view's
		 * page and the view's relative position.
		 * 
		 * @param absPagePos
		 * 	The relative position of the view to the page.
		 * @param view
		 * 	The view where the absolute page position has to be evaluated.
		 * @return
		 * 	The absolute position of the page and the view.
		 */
		private Point getAbsoluteEditorPosition(Point absPagePos, ParentedView view)
		{
			// Stays 0 when the view has no page ancestor.
			int verticalOffset = 0;
			
			PageView page = ViewFinder.getParentView(view, PageView.class);
			if (page != null) {
				DocumentView document = (DocumentView) page.getParent();
				
				// A missing RESPONSIVE property counts as not responsive, so gaps are added.
				Boolean responsive = document.getProperty(DocumentViewProperties.RESPONSIVE);							
				// Pages are stacked vertically, so a page's offset is the sum of the heights of
				// all earlier pages plus one gap each. Example: heights 1000 and 1200 with a gap
				// of 20 give an offset of 2240 for the third page.
				for (PageView child : document.getChildren()) {
					if (child == page) break;
					verticalOffset += 
						child.getHeight() 
						+ (responsive == null || !responsive ? mViewportTracker.getInterPageGapMpt() : 0);
				}
			}
			
			// The page may be null here.
			int xMpt = absPagePos.getX() + mViewportTracker.getXPositionCorrectionMpt(page);
			int yMpt = verticalOffset + absPagePos.getY();
			
			return Point.valueOf(mViewportTracker.mptToScreenX(xMpt), mViewportTracker.mptToScreenY(yMpt));
		}
		
		/**
		 * Returns the area that has to be repainted.
		 * 
		 * @return
		 * 	The area that should be repainted or <var>null</var> if the area
		 * 	is not within the visible area. 
		 */
		public Rectangle getRepaintArea()
		{
			return mRepaintArea;
		}
	}
	
	/**
	 * View change handler implementation for this editor which handles the change on
	 * a view object. The handler also evaluates whether the change view should be
	 * repainted and in that case the region gets determined.
	 */
	private class Handler implements IViewChangeHandler
	{
		/**
		 * The the repaint area that has to be marked as 'dirty'.
		 */
		private ModifiedAreaProvider mRepaintAreaProvider;
		
		public Handler(Rectangle visibleArea)
		{
			mRepaintAreaProvider = new ModifiedAreaProvider(visibleArea);
		}

		private void modifyRegion(Point absPagePos, ParentedView view)
		{
			mRepaintAreaProvider.evaluateModifiedView(absPagePos, view);
		}
		
		public void viewAdded(Point absPagePos, ParentedView view)
		{
			modifyRegion(absPagePos, view);
		}
		
		public void viewRemoved(Point absPagePos, ParentedView view)
		{
			modifyRegion(absPagePos, view);
		}

		/**
		 * Both the old and the new footprint are repainted, so the area a moved or shrunk view
		 * leaves behind is cleared too.
		 */
		public void viewModified(
			Point absPagePosOriginal, 
			ParentedView original,
			Point absPagePosActual,
			ParentedView actual)
		{
			modifyRegion(absPagePosOriginal, original);
			modifyRegion(absPagePosActual, actual);
		}

		/**
		 * Never stops the comparison early, so every change in the tree is collected.
		 */
		public boolean shouldContinue()
		{
			return true;
		}

		/**
		 * Returns the area that has to be repainted in pixels.
		 * 
		 * @return
		 * 	The bounding rectangle or <tt>null</tt> if no view is modified.
		 */
		public Rectangle getRepaintArea()
		{
			return mRepaintAreaProvider.getRepaintArea();
		}
	}
}
