/*
 * Base class for drawing a form component on a Device. The constructor fixes a drawing origin from
 * the base coordinates, adding the component's own position when absolute positioning is
 * requested. Subclasses read that origin through getPosX and getPosY, and the size from the
 * component. getFont chooses a point size when the FontInformation has size 0, shrinking it until
 * the text fits the given width. It writes size and color into that FontInformation before asking
 * the FontManager for the font.
 */
package de.dorrevia.mtext.format.extensions.iforms.components.renderer;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;

public abstract class RenderedComponent
{
    /**
     * Fitting stops once the available width divided by the text width lies between 0.9 and 1.1.
     */
    public static final double OPTIMAL_FONT_MAX_DIFF = 1.1;

    public static final double OPTIMAL_FONT_MIN_DIFF = 0.9;

    public static final double OPTIMAL_FONT_MIN_POINTSIZE = 4d;

    public static final int TEXT_MARGIN = 2000;
    public static final int ARROW_SIZE = 3500;

    public static double MAX_FONT_SIZE_MULTILINE = 12;

    public static double LINE_SPACING_MULTILINE = 1.2;
    protected static final LineWidth DEFAULT_LINE_WIDTH = new LineWidth(1);

    protected FormComponent mComponent;
    private final FontManager mFontManager;

    protected boolean mEditor;
    private int mRealPosX;
    private int mRealPosY;

    public RenderedComponent(FormComponent component, FontManager fontManager, int baseX, int baseY, boolean absolutePosition, boolean editor)
    {
        mComponent = component;
        mFontManager = fontManager;
        mEditor = editor;

        mRealPosX = baseX;
        mRealPosY = baseY;
        if (absolutePosition)
        {
            mRealPosX += (int) mComponent.getX();
            mRealPosY += (int) mComponent.getY();
        }
   }

    public abstract void draw(Device device);

    /**
     * The stored origin is swapped for 0,0 during one draw call and then restored; if draw throws,
     * the origin stays at 0,0.
     */
    public void drawTopLeft(Device device)
    {
         int tmpRealPosX = mRealPosX;
         int tmpRealPosY = mRealPosY;
         mRealPosX = 0;
         mRealPosY= 0;
         draw(device);
         mRealPosX = tmpRealPosX;
         mRealPosY = tmpRealPosY;
    }

    protected FontData getFont(FontInformation fontInformation, Color color, String text, int widthForText)
    {
        // Only a size of exactly 0 triggers fitting. The chosen size is written into the given
        // object, so later calls with the same object reuse it.
        if (fontInformation.getPointSize() == 0.0)
            fontInformation.setPointSize(getOptimalFontSize(fontInformation, text, widthForText));

        fontInformation.setColor(color);

        return mFontManager.getFont(fontInformation);
    }

    private double getOptimalFontSize(FontInformation fi, String text, int widthForText)
    {
        double fontSize = getDefaultFontSize(getHeight(), fi);
        FontData font = getNewFont(fi, fontSize);

        int textWidth = font.getStringWidth(text);

        // Text that already fits keeps the default size, which is never enlarged.
        if (textWidth > widthForText)
        {
            double diff = (double)widthForText / (double)textWidth;
            // Each step scales the size by the width ratio and measures again. Example: 8000
            // available and 12000 wide at 10pt gives 0.667, so about 6.67pt is tried. Because a
            // ratio down to 0.9 ends the loop, the text may stay up to about 10% wider than the
            // space.
            while (diff > OPTIMAL_FONT_MAX_DIFF || diff < OPTIMAL_FONT_MIN_DIFF)
            {
                double newFontSize = fontSize * diff;
                // Fitting stops at 4 points once the next size would be at or below that.
                if (newFontSize <= OPTIMAL_FONT_MIN_POINTSIZE)
                    return OPTIMAL_FONT_MIN_POINTSIZE;

                font = getNewFont(fi, fontSize * diff);

                textWidth = font.getStringWidth(text);
                diff = (double)widthForText / (double)textWidth;
                // The size is taken from the font the FontManager returned.
                fontSize = font.getPointSize();
            }

            return fontSize;
        }
        else
        {
            return fontSize;
        }
    }

    private FontData getNewFont(FontInformation fi, double newSize)
    {
        // The size is written into fi itself, not into a copy.
        fi.setPointSize(newSize);
        return mFontManager.getFont(fi);
    }

    protected boolean notDraw()
    {
        // Hidden components are still drawn in the editor.
        return mComponent.isHidden() && !mEditor;
    }

    public FormComponent getFormComponent()
    {
        return mComponent;
    }

    public int getWidth()
    {
        return (int)mComponent.getSize().getWidth();
    }

    public int getHeight()
    {
        return (int)mComponent.getSize().getHeight();
    }

    public int getPosX()
    {
        return mRealPosX;
    }

    public int getPosY()
    {
        return mRealPosY;
    }

    protected boolean hasFontManager()
    {
        return mFontManager != null;
    }

    public static double getDefaultFontSize(int componentHeight, FontInformation font)
    {
        if (font.getPointSize() > 0)
            return font.getPointSize();

        // Without a preset size, the size is 70% of the height divided by 1000; a height of 20000
        // gives 14 points.
        return componentHeight / 1000.0 * 0.7;
    }
}
