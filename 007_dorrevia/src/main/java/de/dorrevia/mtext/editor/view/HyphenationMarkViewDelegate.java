/*
 * Draws the mark character on a light gray box whose height comes from the font's line spacing,
 * while the width stays the one InfoTextView measured.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.FontData;

/**
 * The delegate used to represents the position of hyphen characters.
 */
public class HyphenationMarkViewDelegate extends InfoTextView
{
    public HyphenationMarkViewDelegate(ViewFactory factory, String markChar, FontData font)
    {
        super(factory, markChar, font);
    }

    /** {@inheritDoc} */
    @Override
    public int getWidth()
    {
        return mWidth;
    }
    
    /** {@inheritDoc} */
    public void render(Device device, Rectangle clipRect, int x, int y)
    {
        // Example: with line spacing 20, leading 4 and descent 3, hup is 16 - 4 = 12, so the box
        // starts 12 above baseline y and is 15 high.
        int hup = (int) (0.8*getHeight()) - getLeading();
        int w = mWidth;
        int xx = x;
        int yy = y - hup;
        int h = hup + getDescent();
        device.fillRectangle(Color.LIGHT_GRAY, BrushStyle.BS_SOLID, xx, yy, w, h);
        // The letter is drawn after the fill so it stays on top of the gray box.
        mLetters[0].render(device, clipRect, xx, y, false);
    }
    
    /** {@inheritDoc} */
    @Override
    public int getHeight()
    {
        return mFont.getLineSpacing();
    }
    
}
