/*
 * Paints a paragraph's bullet and the frame around it onto the builder's painter while the view
 * tree is walked in a background pass and a foreground pass. In the foreground pass a graphics
 * bullet is drawn as an image, any other bullet is visited like normal content, and frame borders
 * are handed to BorderFrameHandler. In the background pass only the frame fill is painted.
 * hasContent answers with the same conditions whether a pass would produce output, so the two
 * methods must be changed together.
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

public class ParagraphViewTypeHandler extends IFBuilder.PainterViewTypeHandler {

    BorderFrameHandler mBorderHandler;

    /**
     * Border and fill painting is delegated to BorderFrameHandler, through a ViewBorderPainter
     * bound to this handler.
     */
    ParagraphViewTypeHandler(IFBuilderFacade builder) {
        super(builder);

        BorderFrameHandler.BorderPainter borderPainter =
                new ViewBorderPainter(this);

        mBorderHandler = new BorderFrameHandler(borderPainter);
    }

    @Override
    public void handleViewStart(FormattedView formattedView, boolean renderBackground,
            int renderLayer) throws ViewVisitorException {
        ParagraphView paragraphView = (ParagraphView) formattedView;

        // Bullets belong to the foreground pass only. In the background pass they are skipped
        // here, and hasContent ignores them too.
        if (!renderBackground) {
            LineView bulletView = paragraphView.getBulletView();
            if (bulletView != null) {
                if (bulletView instanceof GraphicsBulletView) {
                    GraphicsBulletView graphicsBulletView = (GraphicsBulletView) bulletView;
                    GraphicsBulletData bulletData = graphicsBulletView.getGrData();
                    
                    // The bullet position comes from the view's relative left and top, converted
                    // from view units to area units.
                    int x = UnitConvert.viewLengthToArea(bulletView.getRelLeft());
                    int y = UnitConvert.viewLengthToArea(bulletView.getRelTop());
                    Rectangle rect = new Rectangle(x, y, -1, -1);
                    
                    mBuilder.handleStructureObject(bulletView, "external-graphic", null);
                    
                    try {
                        getPainter().drawImage(new GraphicsBulletImageObj(bulletData), rect);
                    }
                    catch (IFException e) {
                        // The IFException is wrapped because the visitor method declares only
                        // ViewVisitorException.
                        throw new ViewVisitorException(e);
                    }
                }
                else
                    bulletView.visit(getPainterViewVisitor());
            }
        }

        ResolvedParagraphProperties paragraph = paragraphView.getParagraph().getResolvedParagraphProperties();
        
        // we need to create a "border" around the view
        // when borders or a background fill is set
        Border top = paragraph.getFrameTop();
        Border bottom = paragraph.getFrameBottom();
        Border left = paragraph.getFrameLeft();
        Border right = paragraph.getFrameRight();
        // Any one of the four sides being set counts as a frame border.
        boolean frameBorderSet = top != null || bottom != null || left != null || right != null;

        Color frameBackgroundColor = paragraph.getFrameBackgroundColor();
        // Color.NONE is treated the same as no fill.
        boolean frameFillSet = frameBackgroundColor != null && (!Color.NONE.equals(frameBackgroundColor)); 

        // Borders belong to the foreground pass and the fill to the background pass, so a frame
        // with both is handled once in each pass.
        if ((frameBorderSet && !renderBackground) || (frameFillSet && renderBackground)) {
            try {
                // The rectangle starts at 0,0 with the view's size, so every shift below is
                // relative to the view's own origin.
                Rectangle rect = new Rectangle(mBuilder.calculateViewRec(formattedView).getSize());

                int leftIndent = 0;
                if (paragraph.getLeftIndent() != null)
                    leftIndent = paragraph.getLeftIndent();
                // The frame starts at the smaller of the left and first-line indents, and a
                // missing left indent counts as 0. Example: left 500 and first 300 give 300. No
                // left indent with first -100 gives -100, which moves x to -100 and widens the
                // frame by 100.
                if (paragraph.getFirstIndent() != null) {
                    if (leftIndent > paragraph.getFirstIndent())
                        leftIndent = paragraph.getFirstIndent();
                }

                // The top adjustment moves the top edge up while keeping the bottom edge fixed,
                // and the bottom adjustment then extends the frame downward. Example: y 0, height
                // 400, top 50 and bottom 20 give y -50 and height 470.
                int shift = paragraphView.getFrameTopAdjustment();
                rect.y -= shift;
                rect.height += shift;
                rect.height += paragraphView.getFrameBottomAdjustment();

                rect.x += leftIndent;
                rect.width -= leftIndent;

                // The minimums are applied after the adjustments and only ever enlarge the frame:
                // height grows downward and width grows to the right, from the already shifted
                // origin.
                int minHeight = paragraphView.calculateMinimumFrameHeight();
                if (rect.height < minHeight)
                    rect.height = minHeight;

                int minWidth = paragraphView.calculateMinimumFrameWidth();
                if (rect.width < minWidth)
                    rect.width = minWidth;

                if (frameFillSet && renderBackground) {
                    mBorderHandler.handleFrameBackground(rect, top, bottom, left, right, frameBackgroundColor);
                }
                if (frameBorderSet && !renderBackground) {
                    mBorderHandler.handleFrameBorders(rect, top, bottom, left, right);
                }
            }
            catch (IFException e) {
                throw new ViewVisitorException(e);
            }
        }
    }

    /**
     * Mirrors the conditions of handleViewStart without painting. In the foreground pass it is
     * true when a bullet exists or any side border is set. In the background pass it is true only
     * for a fill other than Color.NONE.
     */
    @Override
    public boolean hasContent(FormattedView formattedView,
            boolean renderBackground, int renderLayer) {
        ParagraphView paragraphView = (ParagraphView) formattedView;

        if (!renderBackground) {
            LineView bulletView = paragraphView.getBulletView();
            if (bulletView != null)
                return true;
        }

        ResolvedParagraphProperties paragraph = paragraphView.getParagraph().getResolvedParagraphProperties();

        // we need to create a "border" around the view
        // when borders or a background fill is set
        Border top = paragraph.getFrameTop();
        Border bottom = paragraph.getFrameBottom();
        Border left = paragraph.getFrameLeft();
        Border right = paragraph.getFrameRight();
        boolean frameBorderSet = top != null || bottom != null || left != null || right != null;

        Color frameBackgroundColor = paragraph.getFrameBackgroundColor();
        boolean frameFillSet = frameBackgroundColor != null && (!Color.NONE.equals(frameBackgroundColor)); 

        if ((frameBorderSet && !renderBackground) || (frameFillSet && renderBackground)) {
            return true;
        }
        return false;
    }

}
