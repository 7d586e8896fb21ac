/*
 * Draws the separator line of a note instance in the foreground pass, then lets the superclass
 * handle the view start. The line is the top side of a rectangle placed at the separator's left
 * offset and space-before, with the separator's width and a height of 1000; the other three sides
 * are null. hasContent reports content only outside the background pass, which is the one pass in
 * which the separator is drawn.
 */
package de.dorrevia.mtext.format.intermediate;

import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.model.NoteSeparator;
import de.dorrevia.mtext.editor.view.FormattedView;
import de.dorrevia.mtext.editor.view.NoteInstanceView;
import de.dorrevia.mtext.editor.view.ViewVisitorException;
import de.dorrevia.mtext.format.util.TableCellUtil;
import de.dorrevia.mtext.format.util.UnitConvert;

import java.awt.Color;
import java.awt.Rectangle;

import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFPainter;
import org.apache.fop.traits.BorderProps;

public class NoteInstanceViewTypeHandler extends IFBuilder.PainterViewTypeHandler
{
    NoteInstanceViewTypeHandler(IFBuilder builder)
    {
        super(builder);
    }

    @Override
    public void handleViewStart(FormattedView view, boolean renderBackground, int renderLayer) 
        throws ViewVisitorException
    {
        if(!renderBackground)
        {
            IFPainter painter = getPainter();
            
            NoteInstanceView sepView = (NoteInstanceView)view;
            NoteSeparator sep = sepView.getInstance().getNoteSeparator();
            if(sep != null)
            {
                // The line width in points is multiplied by 1000 and rounded before conversion; a
                // 0.5 pt width gives 500 before viewLengthToArea.
                int borderWidth = UnitConvert.viewLengthToArea(Math.round(
                    new LineWidth(sep.getLineWidth().intValue()).getPointWidth() * 1000.0f));
                Color color = SwingDeviceUtil.colorToAwtColor(sep.getColor());
                BorderProps borderProps = new BorderProps(TableCellUtil.getBorderStyle(sep.getStyle()),
                    borderWidth, color, 0);
                
                Rectangle rec = new Rectangle(sep.getLeft().intValue(), sep.getSpaceBefore().intValue(),
                    sep.getWidth().intValue(), 1000);
                try
                {
                    // The builder is notified before the border is drawn, and an IFException is
                    // rethrown wrapped for the visitor.
                    mBuilder.onDrawBorderRect();
                    painter.drawBorderRect(rec, borderProps, null, null, null);
                }
                catch (IFException ex)
                {
                    throw new ViewVisitorException(ex);
                }
            }
        }
        // Runs in both passes, after any separator has been drawn.
        super.handleViewStart(view, renderBackground, renderLayer);
    }

    @Override
    public boolean hasContent(FormattedView view, boolean renderBackground, int renderLayer)
    {
        return !renderBackground;
    }
}
