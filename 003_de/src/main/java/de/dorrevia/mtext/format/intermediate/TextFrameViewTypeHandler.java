/*
 * Paints the frame fill and frame borders of text-frame document sections into FOP's intermediate
 * format, in two passes chosen by renderBackground: the background pass draws only the fill, the
 * other pass draws only the borders. The constructor binds a BorderFrameHandler to a
 * ViewBorderPainter for this handler, and both paint steps go through it. hasContent runs the same
 * tests as handleViewStart, so a caller can skip views for which handleViewStart would draw
 * nothing.
 */
package de.dorrevia.mtext.format.intermediate;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.view.BorderFrameHandler;
import de.dorrevia.mtext.editor.view.DocumentSectionView;
import de.dorrevia.mtext.editor.view.FormattedView;
import de.dorrevia.mtext.editor.view.ViewVisitorException;

import java.awt.Rectangle;

import org.apache.fop.render.intermediate.IFException;

public class TextFrameViewTypeHandler
    extends IFBuilder.PainterViewTypeHandler
{
    /**
     * Created once in the constructor and reused for every view this handler paints.
     */
    BorderFrameHandler mBorderHandler;

    TextFrameViewTypeHandler(IFBuilder builder)
    {
        super(builder);

        BorderFrameHandler.BorderPainter borderPainter = new ViewBorderPainter(this);
        mBorderHandler = new BorderFrameHandler(borderPainter);
    }

    public void handleViewStart(FormattedView view, boolean renderBackground, int renderLayer)
        throws ViewVisitorException
    {

        // The casts assume the view is a DocumentSectionView whose section is a DocumentSection;
        // any other view raises ClassCastException.
        DocumentSectionView dsv = (DocumentSectionView)view;
        DocumentSection section = (DocumentSection)dsv.getSection();
        if (!section.isTextFrame())
        {
            return;
        }
        Border top = section.getFrameTop();
        Border bottom = section.getFrameBottom();
        Border left = section.getFrameLeft();
        Border right = section.getFrameRight();
        boolean frameBorderSet = top != null || bottom != null || left != null || right != null;
        Color frameBackgroundColor = section.getFrameBackgroundColor();
        // A null colour and Color.NONE both mean the frame has no fill.
        boolean frameFillSet = frameBackgroundColor != null && !Color.NONE.equals(frameBackgroundColor);
        // Stops when the current pass has nothing to draw; for example renderBackground=false with
        // no border side set returns, while renderBackground=true with a fill colour goes on.
        if ((!frameBorderSet || renderBackground) && (!frameFillSet || !renderBackground))
        {
            return;
        }

        try
        {
            // frame rectangle at the origin, shifted up by the alignment offset
            Rectangle rect = new Rectangle(mBuilder.calculateViewRec(view).getSize());
            // Moves the frame rectangle by the section's alignment shift so the frame lines up
            // with the shifted content.
            rect.y -= dsv.getAlignShift();
            if (frameFillSet && renderBackground)
            {
                mBorderHandler.handleFrameBackground(rect, top, bottom, left, right, frameBackgroundColor);
            }
            if (frameBorderSet && !renderBackground)
            {
                mBorderHandler.handleFrameBorders(rect, top, bottom, left, right);
            }
        }
        catch (IFException e)
        {
            // The painter's IFException is wrapped so it can pass through the view visitor.
            throw new ViewVisitorException(e);
        }
    }

    public boolean hasContent(FormattedView view, boolean renderBackground, int renderLayer)
    {
        DocumentSectionView dsv = (DocumentSectionView)view;
        DocumentSection section = (DocumentSection)dsv.getSection();
        if (!section.isTextFrame())
        {
            return false;
        }

        Border top = section.getFrameTop();
        Border bottom = section.getFrameBottom();
        Border left = section.getFrameLeft();
        Border right = section.getFrameRight();
        boolean frameBorderSet = top != null || bottom != null || left != null || right != null;
        Color frameBackgroundColor = section.getFrameBackgroundColor();
        boolean frameFillSet = frameBackgroundColor != null && !Color.NONE.equals(frameBackgroundColor);
        // This test must match handleViewStart, or views would be reported as having content yet
        // draw nothing, or the reverse.
        if ((!frameBorderSet || renderBackground) && (!frameFillSet || !renderBackground))
        {
            return false;
        }

        return true;
    }

}
