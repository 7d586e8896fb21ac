/*
 * Turns model borders into FOP BorderProps and paints border rectangles and background fills
 * through the painter of the handler it was built with. That painter is fetched from the handler
 * on every call rather than stored here.
 */
package de.dorrevia.mtext.format.intermediate;

import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.editor.view.BorderFrameHandler;
import de.dorrevia.mtext.format.util.TableCellUtil;
import de.dorrevia.mtext.format.util.UnitConvert;

import java.awt.Color;
import java.awt.Rectangle;

import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFPainter;
import org.apache.fop.traits.BorderProps;

public class ViewBorderPainter implements BorderFrameHandler.BorderPainter {

    private final IFBuilder.PainterViewTypeHandler mHandler;

    public ViewBorderPainter(IFBuilder.PainterViewTypeHandler handler) {
        mHandler = handler;
    }

    /**
     * A null border maps to null, so that side reaches drawBorderRect as null. A missing width
     * defaults to LineWidth(1); the point width is scaled by 1000 and rounded before
     * viewLengthToArea converts it, e.g. a point width of 0.5 becomes 500 first. A colour that
     * converts to null falls back to black.
     */
    private BorderProps getBorderProps(Border border) {
        if (border == null) {
            return null;
        }
        Integer w = border.getWidth();
        LineWidth lineWidth = w == null ? new LineWidth(1) : new LineWidth(w.intValue());
        int borderWidth = UnitConvert.viewLengthToArea(Math.round(lineWidth.getPointWidth() * 1000f));
        Color color = SwingDeviceUtil.colorToAwtColor(border.getColor());
        if (color == null) {
            color = Color.BLACK;
        }
        Border.BorderType type = border.getType();
        // 133: solid border style
        int borderStyle = type == null ? 133 : TableCellUtil.getBorderStyle(type);

        return new BorderProps(borderStyle, borderWidth, color, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawBorderLines(Rectangle rect, Border top, Border bottom, Border left, Border right)
            throws IFException {
        // Top, bottom, left and right map to FOP's before, after, start and end, in that order.
        IFPainter painter = mHandler.getPainter();
        BorderProps before = getBorderProps(top);
        BorderProps after = getBorderProps(bottom);
        BorderProps start = getBorderProps(left);
        BorderProps end = getBorderProps(right);
        painter.drawBorderRect(rect, before, after, start, end);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillBackground(Rectangle rect, de.dorrevia.mtext.editor.device.Color color) throws IFException {
        IFPainter painter = mHandler.getPainter();
        // Unlike the border colours, a colour that converts to null is not replaced by black here.
        Color awtColor = SwingDeviceUtil.colorToAwtColor(color);
        painter.fillRect(rect, awtColor);
    }

}
