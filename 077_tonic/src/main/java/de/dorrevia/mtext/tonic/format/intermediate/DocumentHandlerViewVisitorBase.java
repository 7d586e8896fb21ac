/*
 * Turns the nesting of positioned or rotated views into nested painter groups on an IFPainter, so
 * children are drawn relative to their parent's offset. The start callbacks for regions,
 * containers, paragraphs, lines, tables, rows, cells, columns, border boxes, image boxes, vectors
 * and headers/footers open a group through startGroup, and the matching end callbacks close it
 * through endGroup. Both use the same test, so opens and closes pair up as long as a view's
 * position and rotation stay unchanged in between. The running offset of open groups is kept in
 * mAbsoluteGroupPosition. An IFException from the painter is not thrown from a callback; it is
 * stored, the traversal is aborted, and rethrowExceptions raises it afterwards.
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
 * Base for painter view visitors.
 */
abstract class DocumentHandlerViewVisitorBase extends ViewVisitorAdapter implements ViewVisitor {
    /**
     * Receives every group call; no constructor sets it, so a subclass or package code must assign
     * it before traversal begins.
     */
    IFPainter mPainter;
    /**
     * Holds the IFException caught in the latest failing callback; a non-null value goes together
     * with that callback having returned ABORT.
     */
    IFException mProcessingException;

    /**
     * Sum of the offsets of the currently open positioned groups; for example, a region at (10,20)
     * holding a paragraph at (5,0) gives (15,20) inside the paragraph and (10,20) again after it
     * ends.
     */
    private Point mAbsoluteGroupPosition = Point.valueOf(0, 0);

    /**
     * Meant to be called after the traversal returns, so a painter failure swallowed inside a
     * callback still reaches the caller as a checked exception.
     */
    void rethrowExceptions() throws IFException {
        if (mProcessingException != null) {
            throw mProcessingException;
        }
    }

    @Override
    public ViewVisitorResult visitRegionStart(RegionView regionView, Map userData) {
        // Forced, so every region gets its own group even at the origin without rotation;
        // visitRegionEnd relies on the same forced flag to close it.
        return startGroup(regionView, true);
    }

    @Override
    public ViewVisitorResult visitRegionEnd(RegionView regionView, ViewVisitorResult currentResult) {
        // The group is closed first, so borders are flushed only after all of the region's content
        // has been painted.
        ViewVisitorResult result = endGroup(regionView, currentResult, true);
        // If closing the group failed, the border flush is skipped and the exception already
        // stored by endGroup is kept.
        if (result == ViewVisitorResult.ABORT) {
            return result;
        }
        // Only painters that implement IFFlushBordersPainter are flushed, once per region end;
        // other painters are left alone.
        if (mPainter instanceof IFFlushBordersPainter) {
            try {
                ((IFFlushBordersPainter) mPainter).flushBorders();
            } catch (IFException e) {
                mProcessingException = e;
                return ViewVisitorResult.ABORT;
            }
        }
        return result;
    }

    @Override
    public ViewVisitorResult visitContainerStart(ContainerView containerView, Map userData) {
        return startGroup(containerView, false);
    }

    @Override
    public ViewVisitorResult visitContainerEnd(ContainerView containerView, ViewVisitorResult currentResult) {
        return endGroup(containerView, currentResult, false);
    }

    @Override
    public ViewVisitorResult visitParStart(ParView parView, Map userData) {
        return startGroup(parView, false);
    }

    @Override
    public ViewVisitorResult visitParEnd(ParView parView, ViewVisitorResult currentResult) {
        return endGroup(parView, currentResult, false);
    }

    @Override
    public ViewVisitorResult visitLineStart(LineView lineView, Map userData) {
        // Lines are also forced, so each line opens and closes exactly one group regardless of its
        // position.
        return startGroup(lineView, true);
    }

    @Override
    public ViewVisitorResult visitLineEnd(LineView lineView, ViewVisitorResult currentResult) {
        return endGroup(lineView, currentResult, true);
    }

    @Override
    public ViewVisitorResult visitTableStart(TableView tableView, Map userData) {
        return startGroup(tableView, false);
    }

    @Override
    public ViewVisitorResult visitTableEnd(TableView tableView, ViewVisitorResult currentResult) {
        return endGroup(tableView, currentResult, false);
    }

    @Override
    public ViewVisitorResult visitRowStart(RowView rowView, Map userData) {
        return startGroup(rowView, false);
    }

    @Override
    public ViewVisitorResult visitRowEnd(RowView rowView, ViewVisitorResult currentResult) {
        return endGroup(rowView, currentResult, false);
    }

    @Override
    public ViewVisitorResult visitCellStart(CellView cellView, Map userData) {
        return startGroup(cellView, false);
    }

    @Override
    public ViewVisitorResult visitCellEnd(CellView cellView, ViewVisitorResult currentResult) {
        return endGroup(cellView, currentResult, false);
    }

    @Override
    public ViewVisitorResult visitColumnStart(ColumnView columnView, Map userData) {
        return startGroup(columnView, false);
    }

    @Override
    public ViewVisitorResult visitColumnEnd(ColumnView columnView, ViewVisitorResult currentResult) {
        return endGroup(columnView, currentResult, false);
    }

    @Override
    public ViewVisitorResult visitBorderBoxStart(BorderBoxView borderBoxView, Map userData) {
        return startGroup(borderBoxView, false);
    }

    @Override
    public ViewVisitorResult visitBorderBoxEnd(BorderBoxView borderBoxView, ViewVisitorResult currentResult) {
        return endGroup(borderBoxView, currentResult, false);
    }

    @Override
    public ViewVisitorResult visitImageBoxStart(ImageBoxView imageboxView, Map userData) {
        return startGroup(imageboxView, false);
    }

    @Override
    public ViewVisitorResult visitImageBoxEnd(ImageBoxView imageboxView, ViewVisitorResult currentResult) {
        return endGroup(imageboxView, currentResult, false);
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
    public ViewVisitorResult visitHeaderFooterStart(HeaderFooterView headerFooterView, Map userData) {
        return startGroup(headerFooterView, false);
    }

    @Override
    public ViewVisitorResult visitHeaderFooterEnd(HeaderFooterView headerFooterView, ViewVisitorResult currentResult) {
        return endGroup(headerFooterView, currentResult, false);
    }

    /**
     * Starts group of a view
     *
     * @param view  parented view
     * @param force whether a group is started even without position or rotation
     * @return result of visit
     */
    protected ViewVisitorResult startGroup(ParentedView view, boolean force) {
        // The position may be null, which is handled separately from an explicit (0,0).
        final Point currentPostion = view.getPosition();
        final Rotation rotation = ViewPropertiesHandler.getContentRotation(view);

        // For example, a non-forced view at (0,0) with no rotation opens no group and the method
        // simply returns CONTINUE.
        if (force || isPositionSet(currentPostion) || rotation != null) {
            try {
                // A null position in a forced or rotated group gives an identity transform, so
                // only the rotation, if any, applies.
                AffineTransform transform = currentPostion == null ?
                        new AffineTransform()
                        : AffineTransform.getTranslateInstance(currentPostion.getX(), currentPostion.getY());

                // Updated only for a non-null position; a (0,0) offset leaves the sum unchanged
                // anyway.
                if (currentPostion != null) {
                    mAbsoluteGroupPosition = Point.valueOf(mAbsoluteGroupPosition.getX() + currentPostion.getX(),
                            mAbsoluteGroupPosition.getY() + currentPostion.getY());
                }

                // The rotation is concatenated after the translation, so content turns around the
                // group's translated origin; degrees become negated radians, e.g. 90 gives -PI/2.
                if (rotation != null) {
                    // Direction of rotation seems to be inverted here
                    transform.rotate(-rotation.getAngle() * Math.PI / 180);
                }
                mPainter.startGroup(transform);
            } catch (IFException e) {
                mProcessingException = e;
                return ViewVisitorResult.ABORT;
            }
        }

        // CONTINUE is returned whether or not a group was opened, so children are always visited.
        return ViewVisitorResult.CONTINUE;
    }

    /**
     * Called when group ends
     *
     * @param view          the view to process
     * @param currentResult the current result
     * @param force         whether the group is ended even without position or rotation
     * @return result of visit
     */
    protected ViewVisitorResult endGroup(ParentedView view, ViewVisitorResult currentResult, boolean force) {
        // Re-reads position and rotation so the same test as in startGroup decides whether a group
        // was opened and must now be closed.
        final Point currentPosition = view.getPosition();
        final Rotation rotation = ViewPropertiesHandler.getContentRotation(view);
        if (force || isPositionSet(currentPosition) || rotation != null) {
            try {
                if (currentPosition != null) {
                    // Subtracting the same offset that startGroup added restores the parent's
                    // absolute position.
                    mAbsoluteGroupPosition = Point.valueOf(mAbsoluteGroupPosition.getX() - currentPosition.getX(),
                            mAbsoluteGroupPosition.getY() - currentPosition.getY());
                }
                mPainter.endGroup();
            } catch (IFException e) {
                mProcessingException = e;
                return ViewVisitorResult.ABORT;
            }
        }
        // currentResult is passed back unchanged unless closing the group fails, so an earlier
        // result from the traversal is not overridden.
        return currentResult;
    }

    private boolean isPositionSet(Point position) {
        // Both null and (0,0) count as unset; e.g. (0,3) is set because its Y is non-zero.
        return position != null && (position.getX() != 0 || position.getY() != 0);
    }

    /**
     * Returns the offset of the innermost open group, measured from where the traversal started
     * accumulating.
     */
    public Point getAbsoluteGroupPosition() {
        return mAbsoluteGroupPosition;
    }

}
