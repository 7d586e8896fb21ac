/*
 * Paints the frame of a document section that is a text frame: its fill colour on the background
 * pass and its border lines on the other pass. handleViewStart and hasContent evaluate the same
 * test on the section's four frame borders and its fill colour, so the builder is told there is
 * content exactly when a paint will happen. The drawing goes through a BorderFrameHandler backed
 * by a ViewBorderPainter, which uses this handler's painter.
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

/**
 * <p>
 * Konvertiert SECTION_FRAME Views
 * </p>
 */
public class TextFrameViewTypeHandler extends IFBuilder.PainterViewTypeHandler {

    /**
     * Holds the ViewBorderPainter created with this handler, so fills and lines reach this
     * handler's current painter.
     */
    BorderFrameHandler mBorderHandler;

    TextFrameViewTypeHandler(IFBuilder builder) {
        super(builder);

        BorderFrameHandler.BorderPainter borderPainter = new ViewBorderPainter(this);
        mBorderHandler = new BorderFrameHandler(borderPainter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleViewStart(FormattedView view, boolean renderBackground, int renderLayer)
            throws ViewVisitorException {
        DocumentSectionView dsv = (DocumentSectionView) view;
        DocumentSection section = (DocumentSection) dsv.getSection();
        if (section.isTextFrame()) {
            Border top = section.getFrameTop();
            Border bottom = section.getFrameBottom();
            Border left = section.getFrameLeft();
            Border right = section.getFrameRight();
            // Any one of the four sides being non-null is enough to need a border pass.
            boolean frameBorderSet = top != null || bottom != null || left != null || right != null;
            Color frameBackgroundColor = section.getFrameBackgroundColor();
            boolean frameFillSet = frameBackgroundColor != null
	                && !Color.NONE.equals(frameBackgroundColor);
            // && binds tighter than ||, so this reads (borders set and not the background pass) or
            // (fill set and the background pass); for example, a frame with only a fill colour
            // paints on the background pass and is skipped on the other.
            if (frameBorderSet && !renderBackground || frameFillSet && renderBackground) {
                // muss gerahmte Section gezeichnet werden, dann müssen
                // Breitenen und Höhen an die eventuelle Rahmenbelegung
                // angepasst werden
                try {
                    Rectangle rect = new Rectangle(mBuilder.calculateViewRec(view).getSize());
                    // The rectangle starts at 0,0 with the view's size and is moved up by the
                    // section's align shift; for example, a shift of 12 gives y = -12.
                    rect.y -= dsv.getAlignShift();
                    // zuerst Füllung, dann Linien damit sich diese nicht
                    // überschreiben
                    if (frameFillSet && renderBackground) {
                        mBorderHandler.handleFrameBackground(rect, top, bottom, left, right, frameBackgroundColor);
                    }
                    if (frameBorderSet && !renderBackground) {
                        mBorderHandler.handleFrameBorders(rect, top, bottom, left, right);
                    }
                } catch (IFException e) {
                    throw new ViewVisitorException(e);
                }
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasContent(FormattedView view, boolean renderBackground, int renderLayer) {
        DocumentSectionView dsv = (DocumentSectionView) view;
        DocumentSection section = (DocumentSection) dsv.getSection();
        // Must stay in step with the test in handleViewStart; sections that are not text frames
        // never report content.
        if (section.isTextFrame()) {
            Border top = section.getFrameTop();
            Border bottom = section.getFrameBottom();
            Border left = section.getFrameLeft();
            Border right = section.getFrameRight();
            boolean frameBorderSet = top != null || bottom != null || left != null || right != null;
            Color frameBackgroundColor = section.getFrameBackgroundColor();
            boolean frameFillSet = frameBackgroundColor != null
	                && !Color.NONE.equals(frameBackgroundColor);
            if (frameBorderSet && !renderBackground || frameFillSet && renderBackground) {
                return true;
            }
        }
        return false;
    }

}
