/*
 * Glyph view for a tab character, bound to the tab stop that created it. It reports a width of
 * zero and instead uses a justified width set by package code. When made visible, render uses that
 * width to draw a horizontal line ending in a filled arrowhead, centred in the tab's span.
 * Underline queries defer to the tab stop's own underline style and fall back to the inherited
 * glyph behaviour only when that style is DEFAULT.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Letter;
import de.dorrevia.mtext.editor.model.TabStop;
import de.dorrevia.mtext.editor.model.UnderlineStyle;

public class TabView extends GlyphView
{
    /**
     * Upper limit on the half-length w computed in render, converted through
     * Constants.mgrafToTwips.
     */
    private static final int TAB_MAX_ARROW_WIDTH = Constants.mgrafToTwips(200);

    /** the tab stop that created this TabView instance */
    private final TabStop mTabStop;
	
	/** the justified width of the tab */
	private int mJustifiedWidth;
    /** if true, the view should be visible, otherwise not */
    private boolean mVisible;
	
	/**
	 * @return Returns the justifiedWidth.
	 */
	int getJustifiedWidth() {
		return mJustifiedWidth;
	}
	
	/**
	 * @param justifiedWidth The justifiedWidth to set.
	 */
	void setJustifiedWidth(int justifiedWidth) {
		this.mJustifiedWidth = justifiedWidth;
	}
	
	TabView(TabStop tabStop, Color[] colorStack, Letter letter, Letter renderedLetter) {
		super(colorStack, letter, renderedLetter);
		mTabStop = tabStop;
	}
	
    public boolean isTabStop()
    {
        return true;
    }


	public int breakCandidate()
	{
		return 400;
	}
	
	public boolean isBlank() {
		return false;
	}
	
	/**
	 * Always 0, whatever the justified width; render reads getJustifiedWidth for the span it draws
	 * in.
	 */
	public int getWidth() 
	{
	    return 0;
	}

	public TabStop getTabStop()
    {
        return mTabStop;
    }
	
    public void render(Device device, Rectangle clipRect, int x, int y, boolean selected) {
        if (mVisible)
        {
            int h, midh, w, midx, ah, aw, al;
            // h is the glyph height minus two descents and the leading, and midh is its vertical
            // middle above the baseline y; for example, height 300, descent 50 and leading 20 give
            // h = 180 and midh = y - 90.
            h = getHeight() - 2 * getDescent() - getLeading();
            midh = y - h / 2;
            w = getJustifiedWidth();
            midx = x + w / 2;
            // Continuing the example with justified width 200 and a cap not below 100: w = 100, aw
            // = min(100, 120) = 100 and ah = min(100, 36) = 36, so the line runs from midx - 100
            // to midx and the arrow from midx to midx + 100, drawn with width 1 because ah is not
            // above 50.
            w = Math.min( w / 2, TAB_MAX_ARROW_WIDTH);
            aw = Math.min( w, h - h / 3); /* arrow half width */
            ah = Math.min( aw, h / 5); /* half of arrow height */
            // A negative value occurs when the descents and leading exceed the height, or when the
            // justified width is negative; in that case nothing is drawn.
            if (ah < 0 || aw < 0) return;
            
            // draw the tab line
            device.drawLine(getTextColor(selected), 
                    new LineWidth( ah > 50 ? 3 : 1),
                    PenStyle.PS_SOLID, 
                    midx-w, midh,
                    midx+w-aw, midh, 
                    false);

            // set the arrow end
            al = midx+w-aw;
            // A triangle whose base is at al, spanning ah above and below midh, and whose tip is
            // at midx + w on midh.
            int[] polyx = { al, midx+w, al };
            int[] polyy = { midh + ah, midh, midh - ah };

            // draw the arrow 
            device.drawPolygon(getTextColor(selected), polyx, polyy);
            // The outline is drawn and then filled in the same text colour, so the arrowhead
            // appears solid.
            device.fillPolygon(getTextColor(selected), polyx, polyy);

        }
    }

    /**
     * The flag only controls whether render draws anything; width and underline queries ignore it.
     */
    boolean isVisible()
    {
        return mVisible;
    }
    void setVisible(boolean visible)
    {
        mVisible = visible;
    }

    /**
     * A DEFAULT style on the tab stop becomes LINE only when underlineThroughTabs is true; any
     * other style is returned unchanged.
     */
    public UnderlineStyle getUnderlineStyle(boolean underlineThroughTabs)
    {
        UnderlineStyle underline = mTabStop.getUnderline();
        if (UnderlineStyle.DEFAULT.equals(underline))
            return underlineThroughTabs ? UnderlineStyle.LINE : UnderlineStyle.DEFAULT;
        else
            return underline;
    }
    
    /**
     * A tab stop with a non-DEFAULT underline is always underlined, even when the inherited glyph
     * check would return false.
     */
    public boolean isUnderlined()
    {
        if (UnderlineStyle.DEFAULT.equals(mTabStop.getUnderline()))
            return super.isUnderlined();
        else
            return true;
    }
    
    /**
     * True exactly when the tab stop's own underline style overrides the glyph's, matching the
     * branch in isUnderlined that ignores the superclass.
     */
    public boolean isUnderlineForced()
    {
        return !UnderlineStyle.DEFAULT.equals(mTabStop.getUnderline());
    }
}
