/*
 * Maps the start and end of each view kind onto painter groups, so nested views produce nested
 * coordinate transforms. Each start visit calls startGroup and each end visit calls endGroup with
 * the same force flag. Both methods apply the same position and rotation test, so a group opened
 * at start is closed at end. The subclass supplies mPainter. Painter failures are stored in
 * mProcessingException and turned into ABORT, and rethrowExceptions must be called after the
 * traversal to surface them. mAbsoluteGroupPosition holds the summed translation of the open
 * groups.
 */
package de.dorrevia.mtext.tonic.format.intermediate;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.view.BorderBoxView;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.ColumnView;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.HeaderFooterView;
import de.dorrevia.mtext.tonic.view.ImageBoxView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.RowView;
import de.dorrevia.mtext.tonic.view.TableView;
import de.dorrevia.mtext.tonic.view.VectorView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewVisitor;
import de.dorrevia.mtext.tonic.view.ViewVisitorAdapter;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.awt.geom.AffineTransform;
import java.util.Map;

import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFFlushBordersPainter;
import org.apache.fop.render.intermediate.IFPainter;

/**
 * A base class for implementing View visitors which use an {@link IFPainter} to emit content to a
 * {@link IFDocumentHandler}.
 */
abstract class DocumentHandlerViewVisitorBase extends ViewVisitorAdapter implements ViewVisitor {

	/**
	 * Painter that receives the group transforms; the subclass must set it before any visit, since
	 * every group start and end calls it.
	 */
	IFPainter mPainter;
	/**
	 * Painter failure recorded during a visit; the visit methods declare no IFException, so they
	 * store it here and return ABORT instead.
	 */
	IFException mProcessingException;

	/** The position of the most enclosing group in the document. */
	private Point mAbsoluteGroupPosition = Point.valueOf(0, 0);

	/**
	 * Call after the traversal returns, since an ABORT result alone does not carry the reason
	 * processing stopped.
	 */
	void rethrowExceptions() throws IFException {
		if (mProcessingException != null) {
			throw mProcessingException;
		}
	}

	@Override
	public ViewVisitorResult visitRegionStart(RegionView element, Map userData) {
		// Regions always get a group (force true), even at 0,0 with no rotation, so each region
		// has its own group to close in visitRegionEnd.
		return startGroup(element, true);
	}

	@Override
	public ViewVisitorResult visitRegionEnd(RegionView element, ViewVisitorResult currentResult) {
		ViewVisitorResult result = endGroup(element, currentResult, true);
		// If closing the group failed, the exception is already recorded and the borders are not
		// flushed.
		if (result == ViewVisitorResult.ABORT) {
			return result;
		}

		// borders collected within the region are painted once the region is closed
		if (mPainter instanceof IFFlushBordersPainter) {
			try {
				((IFFlushBordersPainter)mPainter).flushBorders();
			} catch (IFException e) {
				// A flush failure is handled like a group failure: it is kept for
				// rethrowExceptions and turned into ABORT.
				mProcessingException = e;
				return ViewVisitorResult.ABORT;
			}
		}

		return result;
	}

	@Override
	public ViewVisitorResult visitContainerStart(ContainerView element, Map userData) {
		return startGroup(element, false);
	}

	@Override
	public ViewVisitorResult visitContainerEnd(ContainerView element, ViewVisitorResult currentResult) {
		return endGroup(element, currentResult, false);
	}

	@Override
	public ViewVisitorResult visitParStart(ParView element, Map userData) {
		return startGroup(element, false);
	}

	@Override
	public ViewVisitorResult visitParEnd(ParView element, ViewVisitorResult currentResult) {
		return endGroup(element, currentResult, false);
	}

	@Override
	public ViewVisitorResult visitLineStart(LineView element, Map userData) {
		// Lines, like regions, always get a group whatever their position and rotation.
		return startGroup(element, true);
	}

	@Override
	public ViewVisitorResult visitLineEnd(LineView element, ViewVisitorResult currentResult) {
		return endGroup(element, currentResult, true);
	}

	@Override
	public ViewVisitorResult visitTableStart(TableView element, Map userData) {
		return startGroup(element, false);
	}

	@Override
	public ViewVisitorResult visitTableEnd(TableView element, ViewVisitorResult currentResult) {
		return endGroup(element, currentResult, false);
	}

	@Override
	public ViewVisitorResult visitRowStart(RowView element, Map userData) {
		return startGroup(element, false);
	}

	@Override
	public ViewVisitorResult visitRowEnd(RowView element, ViewVisitorResult currentResult) {
		return endGroup(element, currentResult, false);
	}

	@Override
	public ViewVisitorResult visitCellStart(CellView element, Map userData) {
		return startGroup(element, false);
	}

	@Override
	public ViewVisitorResult visitCellEnd(CellView element, ViewVisitorResult currentResult) {
		return endGroup(element, currentResult, false);
	}

	@Override
	public ViewVisitorResult visitColumnStart(ColumnView element, Map userData) {
		return startGroup(element, false);
	}

	@Override
	public ViewVisitorResult visitColumnEnd(ColumnView element, ViewVisitorResult currentResult) {
		return endGroup(element, currentResult, false);
	}

	@Override
	public ViewVisitorResult visitBorderBoxStart(BorderBoxView vectorView, Map userData) {
		return startGroup(vectorView, false);
	}

	@Override
	public ViewVisitorResult visitBorderBoxEnd(BorderBoxView vectorView, ViewVisitorResult currentResult) {
		return endGroup(vectorView, currentResult, false);
	}

	@Override
	public ViewVisitorResult visitImageBoxStart(ImageBoxView element, Map userData) {
		return startGroup(element, false);
	}

	@Override
	public ViewVisitorResult visitImageBoxEnd(ImageBoxView element, ViewVisitorResult currentResult) {
		return endGroup(element, currentResult, false);
	}

	@Override
	public ViewVisitorResult visitVectorStart(VectorView vectorView, Map userData) {
		return startGroup(vectorView, false);
	}

	@Override
	public ViewVisitorResult visitVectorEnd(VectorView vectorView, ViewVisitorResult currentResult) {
		return endGroup(vectorView, currentResult, false);
	}

	@Override
	public ViewVisitorResult visitHeaderFooterStart(HeaderFooterView element, Map userData) {
		return startGroup(element, false);
	}

	@Override
	public ViewVisitorResult visitHeaderFooterEnd(HeaderFooterView element, ViewVisitorResult currentResult) {
		return endGroup(element, currentResult, false);
	}

	/**
	 * The absolute position of the current group, i.e. in an enclosing page 0,0 is the upper left
	 * corner of the page.
	 *
	 * @return the absolute position of the current group.
	 */
	public Point getAbsoluteGroupPosition() {
		// Only translations are summed here; rotations of enclosing groups are not applied to this
		// point.
		return mAbsoluteGroupPosition;
	}

	/**
	 * Starts the group of the given visitable.
	 *
	 * @param element the visitable for which the group should be started.
	 * @return a ViewVisitorResult to hand over to the visitor for controlling further processing.
	 */
	protected ViewVisitorResult startGroup(ParentedView element, boolean force) {
		Point position = element.getPosition();
		Rotation rotation = ViewPropertiesHandler.getContentRotation(element);

		// Without force, a view at null or 0,0 with no content rotation needs no transform, so no
		// group is opened; endGroup makes the same test and skips closing one.
		if (!force && !isPositionSet(position) && rotation == null) {
			return ViewVisitorResult.CONTINUE;
		}

		try {
			// A forced group without a position gets the identity transform, so the painter still
			// opens a group that moves nothing.
			AffineTransform transform = position == null ? new AffineTransform() : AffineTransform.getTranslateInstance(position.getX(),
					position.getY());

			if (position != null) {
				// Example: inside a group at 10,20, a child at 5,5 makes the absolute position
				// 15,25; endGroup subtracts the same 5,5 when the child closes.
				mAbsoluteGroupPosition = Point.valueOf(mAbsoluteGroupPosition.getX() + position.getX(), mAbsoluteGroupPosition.getY()
						+ position.getY());
			}

			if (rotation != null) {
				// Degrees become radians with the sign flipped, so 90 gives -π/2; rotate is
				// concatenated after the translation, so content turns about the group's
				// translated origin.
				transform.rotate(-rotation.getAngle() * Math.PI / 180);
			}

			mPainter.startGroup(transform);
		} catch (IFException e) {
			mProcessingException = e;
			// The failure is kept for rethrowExceptions; ABORT tells the traversal to stop.
			return ViewVisitorResult.ABORT;
		}

		return ViewVisitorResult.CONTINUE;
	}

	/**
	 * Ends the group of the given visitable.
	 *
	 * @param element the visitable for which the group should be ended.
	 * @return a ViewVisitorResult to hand over to the visitor for controlling further processing.
	 */
	protected ViewVisitorResult endGroup(ParentedView element, ViewVisitorResult currentResult, boolean force) {
		Point position = element.getPosition();
		Rotation rotation = ViewPropertiesHandler.getContentRotation(element);

		// This test must give the same answer as in startGroup. Position and rotation are read
		// again here, so they must not change between start and end, or the painter's group starts
		// and ends no longer pair up.
		if (!force && !isPositionSet(position) && rotation == null) {
			return currentResult;
		}

		try {

			// Undoes the addition that startGroup made for this element.
			if (position != null) {
				mAbsoluteGroupPosition = Point.valueOf(mAbsoluteGroupPosition.getX() - position.getX(), mAbsoluteGroupPosition.getY()
						- position.getY());
			}

			mPainter.endGroup();
		} catch (IFException e) {
			mProcessingException = e;
			return ViewVisitorResult.ABORT;
		}

		// The caller's result passes through unchanged unless the painter fails.
		return currentResult;
	}

	private boolean isPositionSet(Point position) {
		// A zero offset counts as unset, since translating by 0,0 moves nothing.
		if (position == null || position.getX() == 0 && position.getY() == 0) {
			return false;
		} else {
			return true;
		}
	}

}
