/*
 * Draws a thin square bracket that marks where an inline region begins or ends. The view itself
 * has zero width; its delegate paints three line segments, opening to the right for a left bracket
 * and to the left otherwise. The colours array supplies the normal colour at index 0 and the
 * selected colour at index 1. repaint marks both the old and the new bracket rectangle for
 * redrawing, so a moved bracket is erased and redrawn.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Layer;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.FontData;

public class InlineStartView extends InvisibleView {
    final private boolean mLeftBracket;

    private Rectangle mPreviousBounds;

    public InlineStartView(ViewFactory factory, Element element, boolean leftBracket, final Color[] colors) {
        super(element, createView(factory, element.getFont(), leftBracket, colors));
        mLeftBracket = leftBracket;
    }

    private static InfoTextView createView(ViewFactory factory, FontData font, final boolean leftBracket, final Color[] colors) {
        return new InfoTextView(factory, "", font) {
            @Override
            public void render(Device device, Rectangle clipRect, int x, int y, boolean selected) {
                // The bracket height is 80 percent of line spacing plus the descent of 'H', minus
                // leading; the half-height becomes the length of the horizontal arms.
                int h = (int)(0.8 * (mFont.getLineSpacing() + mFont.getCharDescent('H'))) - getLeading();
                int top = y - h;
                int bot = y + getDescent();
                int w = h / 2;
                // A right bracket flips its arms to point left of x; a left bracket keeps them
                // pointing right and moves its vertical stroke 500 units left of x.
                if (!leftBracket) {
                    w = -w;
                } else {
                    x -= 500;
                }
                // The line width is one device pixel, converted to twips, so it stays one pixel
                // thick at any zoom.
                LineWidth lw = new LineWidth(device.deviceToTwipsXDif(1.0), LineWidth.LineWidthUnit.ABSOLUTE);
                // The colors array must hold at least two entries, or selecting the bracket fails.
                Color color = selected ? colors[1] : colors[0];
                device.drawPolyline(color, PenStyle.PS_SOLID, lw, new int[]{x + w, x, x, x + w},
                        new int[]{top, top, bot, bot});
            }

            @Override
            public int getWidth() {
                // Zero width keeps the bracket from pushing the following text aside; it is drawn
                // over the neighbouring content.
                return 0;
            }
            @Override
            public int getHeight() {
                return mFont.getLineSpacing();
            }
        };
    }
    @Override
    public Layer getLayer() {
        return Layer.BARCODES;
    }

    @Override
    public boolean isVisible() {
        // always visible
        return true;
    }

    void repaint(int x, int y, FormattedState state) {
        // The previously painted rectangle is queued first so that an old bracket is erased when
        // the bracket moves.
        if (mPreviousBounds != null) {
            state.addRenderRegion(mPreviousBounds.getLeft(), mPreviousBounds.getTop(),
                    mPreviousBounds.getWidth(), mPreviousBounds.getHeight());
        }
        // The height here comes from this view's own height and descent, so the rectangle may
        // differ a little from the one render draws.
        int h = (int)(0.8 * (getHeight() + getDescent())) - getLeading();
        int top = y - h;
        int bot = y + getDescent();
        int w = h / 2;
        if (mLeftBracket) {
            // A left bracket spans from x - 500 rightwards by the arm length; a right bracket
            // spans the arm length ending at x.
            mPreviousBounds = new Rectangle(x - 500, top, w, bot - top);
        } else {
            mPreviousBounds = new Rectangle(x - w, top, w, bot - top);
        }
        state.addRenderRegion(mPreviousBounds.getLeft(), mPreviousBounds.getTop(),
                mPreviousBounds.getWidth(), mPreviousBounds.getHeight());
    }
}
