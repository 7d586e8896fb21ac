/*
 * Paints the paragraph-level extras of a paragraph view: its bullet and its frame. In a foreground
 * pass a graphics bullet is registered as a structure object and drawn as an image through the
 * painter. Any other bullet is visited with the painter visitor. The frame rectangle is then
 * derived from the view size, indents, frame adjustments and minimum sizes. The fill goes through
 * `BorderFrameHandler` in the background pass and the borders in the foreground pass. `hasContent`
 * tests the same conditions without painting.
 */
package de.dorrevia.mtext.format.intermediate;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.editor.model.GraphicsBulletData;
import de.dorrevia.mtext.editor.model.ResolvedParagraphProperties;
import de.dorrevia.mtext.editor.view.BorderFrameHandler;
import de.dorrevia.mtext.editor.view.FormattedView;
import de.dorrevia.mtext.editor.view.GraphicsBulletView;
import de.dorrevia.mtext.editor.view.LineView;
import de.dorrevia.mtext.editor.view.ParagraphView;
import de.dorrevia.mtext.editor.view.ViewVisitorException;
import de.dorrevia.mtext.format.extensions.bullets.GraphicsBulletImageObj;
import de.dorrevia.mtext.format.util.UnitConvert;

import java.awt.Rectangle;

import org.apache.fop.render.intermediate.IFException;

/**
 * Handles special features of ParagraphView class.
 */
public class ParagraphViewTypeHandler extends IFBuilder.PainterViewTypeHandler {

	/**
	 * Wraps a `ViewBorderPainter` bound to this handler, so frame drawing goes through this
	 * handler's painter.
	 */
	BorderFrameHandler mBorderHandler;

	ParagraphViewTypeHandler(IFBuilderFacade builder) {
		super(builder);
		BorderFrameHandler.BorderPainter borderPainter = new ViewBorderPainter(this);
		mBorderHandler = new BorderFrameHandler(borderPainter);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override public void handleViewStart(FormattedView view, boolean renderBackground, int renderLayer) throws ViewVisitorException {
		// The cast requires that only `ParagraphView` instances are routed here.
		ParagraphView paragraphView = (ParagraphView) view;
		// Bullets are painted only in the foreground pass, never with the background.
		if (!renderBackground) {
			LineView bulletView = paragraphView.getBulletView();
			if (bulletView != null) {
				if (bulletView instanceof GraphicsBulletView graphicsBulletView) {
					GraphicsBulletData bulletData = graphicsBulletView.getGrData();
					// Converts the bullet's relative offsets from view units to area units.
					int x = UnitConvert.viewLengthToArea(bulletView.getRelLeft());
					int y = UnitConvert.viewLengthToArea(bulletView.getRelTop());
					// Only the position is taken from the bullet view; no size is computed here.
					Rectangle rect = new Rectangle(x, y, -1, -1);
					// The structure object is registered before the image is drawn, so the image
					// follows its structure entry.
					mBuilder.handleStructureObject(bulletView, "external-graphic", null);
					try {
						getPainter().drawImage(new GraphicsBulletImageObj(bulletData), rect);
					} catch (IFException e) {
						throw new ViewVisitorException(e);
					}
				} else {
					bulletView.visit(getPainterViewVisitor());
				}
			}
		}

		ResolvedParagraphProperties paragraph = paragraphView.getParagraph().getResolvedParagraphProperties();
		Border top = paragraph.getFrameTop();
		Border bottom = paragraph.getFrameBottom();
		Border left = paragraph.getFrameLeft();
		Border right = paragraph.getFrameRight();
		// A frame border counts as set if any one of the four sides is non-null.
		boolean frameBorderSet = top != null || bottom != null || left != null || right != null;
		Color frameBackgroundColor= paragraph.getFrameBackgroundColor();
		// `Color.NONE` is treated the same as having no fill.
		boolean frameFillSet = frameBackgroundColor != null && !Color.NONE.equals(frameBackgroundColor);
		if ((frameBorderSet && !renderBackground) || (frameFillSet && renderBackground)) {
			try {
				// Starts at origin 0,0 with the view's size, so coordinates are relative to the
				// view.
				Rectangle rect = new Rectangle(mBuilder.calculateViewRec(view).getSize());
				// Effective indent is the smaller of the left indent (0 if null) and the
				// first-line indent. Example: left 500 and first 200 give 200; left null and first
				// -200 give -200.
				int leftIndent = 0;
				if (paragraph.getLeftIndent() != null)
					leftIndent = paragraph.getLeftIndent();
				if (paragraph.getFirstIndent() != null)
					if (leftIndent > paragraph.getFirstIndent().intValue())
						leftIndent = paragraph.getFirstIndent();
				// A positive top adjustment raises the top edge and grows the height, so the
				// bottom stays put. Example: y 0 and height 1000 with shift 50 give y -50 and
				// height 1050; a bottom adjustment of 30 then gives 1080.
				int shift = paragraphView.getFrameTopAdjustment();
				rect.y -= shift;
				rect.height += shift;
				rect.height += paragraphView.getFrameBottomAdjustment();
				// Moving x right by the indent while shrinking the width keeps the right edge
				// fixed. Example: width 10000 and indent 200 give x 200 and width 9800.
				rect.x += leftIndent;
				rect.width -= leftIndent;

				// The minimums apply after all adjustments; since y and x stay fixed, the frame
				// grows only downward and rightward.
				int minHeight = paragraphView.calculateMinimumFrameHeight();
				if (rect.height < minHeight)
					rect.height = minHeight;
				int minWidth = paragraphView.calculateMinimumFrameWidth();
				if (rect.width < minWidth)
					rect.width = minWidth;
				if (frameFillSet && renderBackground)
					mBorderHandler.handleFrameBackground(rect, top, bottom, left, right, frameBackgroundColor);
				if (frameBorderSet && !renderBackground)
					mBorderHandler.handleFrameBorders(rect, top, bottom, left, right);
			} catch (IFException e) {
				throw new ViewVisitorException(e);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override public boolean hasContent(FormattedView view, boolean renderBackground, int renderLayer) {
		// Must mirror the conditions in `handleViewStart`; any bullet makes a foreground pass
		// count as having content.
		ParagraphView paragraphView = (ParagraphView) view;
		if (!renderBackground) {
			LineView bulletView = paragraphView.getBulletView();
			if (bulletView != null)
				return true;
		}

		ResolvedParagraphProperties paragraph = paragraphView.getParagraph().getResolvedParagraphProperties();
		Border top = paragraph.getFrameTop();
		Border bottom = paragraph.getFrameBottom();
		Border left = paragraph.getFrameLeft();
		Border right = paragraph.getFrameRight();
		boolean frameBorderSet = top != null || bottom != null || left != null || right != null;
		Color frameBackgroundColor= paragraph.getFrameBackgroundColor();
		boolean frameFillSet = frameBackgroundColor != null && !Color.NONE.equals(frameBackgroundColor);
		return (frameBorderSet && !renderBackground) || (frameFillSet && renderBackground);
	}
}
