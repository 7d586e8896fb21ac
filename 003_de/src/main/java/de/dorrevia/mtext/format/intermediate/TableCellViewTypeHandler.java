/*
 * Paints a table cell's background fill and its borders onto the builder's painter, split between
 * the background and foreground passes of the view walk. The fill is painted when the view starts,
 * shrunk by the border widths. The borders are painted when the view ends, after the cell's
 * content, through TableCellViewBorderHandler and the painter adapter built in the constructor.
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

    TableCellViewBorderHandler mBorderHandler;

    TableCellViewTypeHandler(final IFBuilder builder) {
        super(builder);

        TableCellViewBorderHandler.BorderPainter borderPainter =
                new TableCellViewBorderHandler.BorderPainter() {

            // Adapts TableCellViewBorderHandler to the IF painter: it tells the builder that a
            // border rectangle is being drawn, then draws it. The first and last flags are not
            // used. The painter is looked up on each call, not captured at construction.
            @Override
            public void drawBorderRect(Rectangle rect, BorderProps before, BorderProps after,
                    BorderProps start, BorderProps end, boolean first, boolean last)
                    throws IFException {
                IFPainter painter = getPainter();
                builder.onDrawBorderRect();
                painter.drawBorderRect(rect, before, after, start, end);
            }
        };
        mBorderHandler = new TableCellViewBorderHandler(borderPainter);
    }

    @Override
    public void handleViewStart(FormattedView formattedView, boolean renderBackground,
            int renderLayer) throws ViewVisitorException {
        // The base handling runs first in both passes; the fill below is added only in the
        // background pass.
        super.handleViewStart(formattedView, renderBackground, renderLayer);

        if (renderBackground) {
            TableCell tableCell = (TableCell) formattedView.getElement();
            Color backgroundColor = tableCell.getBackgroundColor();
            if ((backgroundColor != null) && (!Color.NONE.equals(backgroundColor))) {
                java.awt.Color color = SwingDeviceUtil.colorToAwtColor(backgroundColor);

                Rectangle rect = new Rectangle(mBuilder.calculateViewRec(formattedView).getSize());

                // Shrinking the rectangle by the border widths keeps the fill inside the borders
                // that handleViewEnd paints later.
                mBorderHandler.shrinkRectByBorderWidth((TableCellView) formattedView, rect);
                try {
                    getPainter().fillRect(rect, color);
                }
                catch (IFException e) {
                    throw new ViewVisitorException(e);
                }
            }
        }
    }

    @Override
    public void handleViewEnd(FormattedView formattedView, boolean renderBackground, int renderLayer) throws ViewVisitorException {
        // Borders are emitted at view end in the foreground pass, so they come after everything
        // emitted for the cell's content.
        if (!renderBackground) {
            TableCellView cellView = (TableCellView) formattedView;
            Rectangle rect = new Rectangle(mBuilder.calculateViewRec(cellView).getSize());
            try {
                mBorderHandler.handleTableCellViewBorders(cellView, rect);
            }
            catch (IFException e) {
                throw new ViewVisitorException(e);
            }
        }
    }

    @Override
    public boolean hasContent(FormattedView formattedView, boolean renderBackground, int renderLayer) {

        // In the foreground pass the answer is always true, because handleViewEnd always hands the
        // cell to the border handler in that pass. In the background pass only a fill other than
        // Color.NONE counts.
        if (renderBackground) {
            TableCell tableCell = (TableCell) formattedView.getElement();
            Color backgroundColor = tableCell.getBackgroundColor();
            if ((backgroundColor != null) && (!Color.NONE.equals(backgroundColor))) {
                return true;
            }
            return false;
        }
        else
            return true;

    }

}
