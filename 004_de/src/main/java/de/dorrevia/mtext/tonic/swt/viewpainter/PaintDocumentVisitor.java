/*
 * On each page, paints the non-region children, then the regions that are not activated, then the
 * page's activated region last, on top. Each goes through the painter's content stack at the
 * current offset. At document end it draws an active border when the painter reports the document
 * as active, and then the guideline.
 */
package de.dorrevia.mtext.tonic.swt.viewpainter;

import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.List;
import java.util.Map;

public class PaintDocumentVisitor extends AbstractPaintViewVisitor
{
	private AbstractViewModelPainter mPainter;
	private Rectangle mGuideline;
	private ActivatedViewManager mActivatedViewManager;

	protected PaintDocumentVisitor(AffineTransform transform, Rectangle clipRect,
			int contentWidthMpt, GraphicProvider graphicProvider, Rectangle guideline, AbstractViewModelPainter painter)
	{
		super(transform, clipRect, contentWidthMpt, graphicProvider);
		mPainter = painter;
		mGuideline = guideline;
	}

	@Override
	public ViewVisitorResult visitPageStart(PageView element, Map userData)
	{
		super.visitPageStart(element, userData);
		
		// Paint all child views of the page that are not regions
		for (ParentedView v : element.getChildren())
		{
			// Non-region children go first, so regions are painted over them.
			if (!(v instanceof RegionView))
			{
				mPainter.acceptVisitorContentStack(v, getPosition());
			}
		}
		
		// Paint all regions that are not activated
		List<RegionView> regions = element.getRegions();
		for (RegionView regionView : regions)
		{
			// Activated regions are left out here and drawn last below; with no manager none
			// counts as activated, so all are painted in this loop.
			if (!isActivated(regionView))
			{
				mPainter.acceptVisitorContentStack(regionView, getPosition());
			}
		}
		
		// Paint the activated region of this page last, on top of the others
		if (mActivatedViewManager != null)
		{
			RegionView view = mActivatedViewManager.getActivatedViewByPage(element);
			if (view != null)
			{
				mPainter.acceptVisitorContentStack(view, getPosition());
			}
		}

		// The children were painted above, so visiting them again would paint them twice.
		return ViewVisitorResult.SKIP_CHILDREN;
	}

	@Override
	protected Point getPosition()
	{
		// Only x gets the correction; y is the plain offset.
		return Point.valueOf(getCurrentOffsetX() + getXPositionCorrection(), getCurrentOffsetY());
	}

	@Override
	public ViewVisitorResult visitDocumentEnd(DocumentView element, ViewVisitorResult currentResult)
	{
		if (mPainter.isActiveElement(element))
		{
			renderActiveBorderRect(element);
		}
		// Drawn after the active border, on top of everything painted so far.
		renderGuideline();
		return super.visitDocumentEnd(element, currentResult);
	}

	private void renderGuideline()
	{
		if (mGuideline != null)
		{
			Graphics2D g2d = mGraphicProvider.getG2D();
			Color color = g2d.getColor();
			// Opaque blue; the previous colour is restored afterwards so later drawing is
			// unaffected.
			g2d.setColor(new Color(0, 0, 255));
			org.eclipse.swt.graphics.Rectangle clip = mGraphicProvider.getClipRectPx();
			// The guideline is given in the same coordinates as the clip rectangle, so the clip
			// origin is subtracted: x 150 with clip x 100 lands at pixel 50.
			g2d.fillRect(mGuideline.x - clip.x, mGuideline.y - clip.y, mGuideline.width,
					mGuideline.height);
			g2d.setColor(color);
		}
	}
	
	public void setActivatedViewManager(ActivatedViewManager activatedViewManager)
	{
		// Optional; until it is set no region counts as activated.
		mActivatedViewManager = activatedViewManager;
	}
		
	private boolean isActivated(RegionView regionView)
	{
		if (mActivatedViewManager == null)
		{
			return false;
		}
		return mActivatedViewManager.isActivatedView(regionView);
	}
}
