/*
 * Paints table cells into the intermediate format in two passes: on the background pass it fills
 * the cell with its background colour, and on the other pass it draws the cell's borders when the
 * cell's view ends. Both steps work on a rectangle that keeps only the size of the view's
 * rectangle, placed at 0,0. Border drawing goes through a TableCellViewBorderHandler whose
 * callback paints with this handler's painter.
 */
package de.dorrevia.mtext.format.intermediate;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.model.TableCell;
import de.dorrevia.mtext.editor.view.FormattedView;
import de.dorrevia.mtext.editor.view.TableCellView;
import de.dorrevia.mtext.editor.view.TableCellViewBorderHandler;
import de.dorrevia.mtext.editor.view.ViewVisitorException;

import java.awt.Rectangle;

import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFPainter;
import org.apache.fop.traits.BorderProps;

class TableCellViewTypeHandler extends IFBuilder.PainterViewTypeHandler {
    /**
     * Built once in the constructor; it decides which border sides to draw and calls back into the
     * painter callback defined there.
     */
    TableCellViewBorderHandler mBorderHandler;

    TableCellViewTypeHandler(IFBuilder builder) {
        super(builder);

        TableCellViewBorderHandler.BorderPainter borderPainter = new TableCellViewBorderHandler.BorderPainter() {
            @Override
            public void drawBorderRect(java.awt.Rectangle rect, BorderProps before, BorderProps after,
                                       BorderProps start, BorderProps end, boolean first, boolean last)
                    throws IFException {
                IFPainter painter = getPainter();
                // The builder is told before each border rectangle is painted, so its bookkeeping
                // runs in the same order as the drawing; the first and last flags are not passed
                // on to the painter.
                builder.onDrawBorderRect();
                painter.drawBorderRect(rect, before, after, start, end);
            }
        };
        mBorderHandler = new TableCellViewBorderHandler(borderPainter);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleViewStart(FormattedView view, boolean renderBackground, int renderLayer)
            throws ViewVisitorException {
        super.handleViewStart(view, renderBackground, renderLayer);
        if (renderBackground) {
            TableCell tableCell = (TableCell) view.getElement();
            Color backgroundColor = tableCell.getBackgroundColor();
            // No fill when the cell has no colour or has Color.NONE; hasContent applies the same
            // test, so the two stay in step.
            if (backgroundColor != null && !Color.NONE.equals(backgroundColor)) {
                java.awt.Color color = SwingDeviceUtil.colorToAwtColor(backgroundColor);
                // Only the size is kept, so the fill starts at 0,0 rather than at the view's own x
                // and y; the rectangle is then shrunk by the cell's border width before it is
                // filled.
                Rectangle rect = new Rectangle(mBuilder.calculateViewRec(view).getSize());
                mBorderHandler.shrinkRectByBorderWidth((TableCellView) view, rect);
                try {
                    getPainter().fillRect(rect, color);
                } catch (IFException e) {
                    // Painter failures are wrapped so they travel up through the visitor's checked
                    // exception.
                    throw new ViewVisitorException(e);
                }
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleViewEnd(FormattedView view, boolean renderBackground, int renderLayer)
            throws ViewVisitorException {
        // Borders are drawn only on the non-background pass, and at the end of the view rather
        // than at its start.
        if (!renderBackground) {
            TableCellView cellView = (TableCellView) view;
            Rectangle rect = new Rectangle(mBuilder.calculateViewRec(cellView).getSize());

            try {
                mBorderHandler.handleTableCellViewBorders(cellView, rect);
            } catch (IFException e) {
                throw new ViewVisitorException(e);
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasContent(FormattedView view, boolean renderBackground, int renderLayer) {
        // On the background pass the cell counts as content only with a real colour, so null or
        // Color.NONE gives false; on any other pass it reports true whatever its borders are.
        if (renderBackground) {
            TableCell tableCell = (TableCell) view.getElement();
            Color backgroundColor = tableCell.getBackgroundColor();
            boolean ret = backgroundColor != null && !Color.NONE.equals(backgroundColor);
            return ret;
        }
        return true;
    }
}
