/*
 * Paints one text operation's string through the editor's renderer device. The font comes from the
 * operation's name, or SansSerif when it is null, mapped through the UI alias table, with size in
 * thousandths and style bits. The text box is as wide as the string and as tall as the line
 * spacing. It is placed around an anchor at 0,0 by the alignment codes, lowered by the descent of
 * 'y' when bottom-aligned, and then rotated by the orientation in degrees. getImageSize and
 * getImagePosition report that rotated box. paint repeats the same steps, so the two paths must
 * change together. The font is looked up again on every helper call.
 */
package de.dorrevia.mtext.workbench.markingdesigner.utils;

import de.dorrevia.moms.documentprocessor.operation.text.TextOperation;
import de.dorrevia.mtext.editor.device.java2d.RendererGraphics2DDevice;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.editor.model.graf.TSPHorizontal;
import de.dorrevia.mtext.editor.model.graf.TSPVertical;
import de.dorrevia.mtext.editor.model.graf.TextStartPosition;
import de.dorrevia.mtext.editor.ui.UI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Map;

import org.apache.fop.image.FontInfoContainer;
import org.apache.xmlgraphics.java2d.Graphics2DImagePainter;

public class TextPainter implements Graphics2DImagePainter
{
    private final TextOperation mTextOperation;
    private final FontManager mFontManager;

    public TextPainter(TextOperation textOperation, FontManager fontManager)
    {
        mTextOperation = textOperation;
        mFontManager = fontManager;
    }

    @Override
    public void paint(Graphics2D g2d, Rectangle2D area)
    {
        g2d.translate(area.getX(), area.getY());
        Dimension areaSize = area.getBounds().getSize();
        Dimension imageSize = getImageSize();
        double scaleX = (double)(areaSize.width) / (double)(imageSize.width);
        double scaleY = (double)(areaSize.height) / (double)(imageSize.height);

        // The device gets the area-to-image scale factors, so it draws in text units while the
        // Graphics2D works in area pixels.
        RendererGraphics2DDevice device = new RendererGraphics2DDevice(scaleX, scaleY);
        device.setGraphics(g2d);
        // The designer's font manager is no FOP one, so the device gets no FOP font info and uses its own fonts.
        device.setFontInfoContainer(new FontInfoContainer());
        FontData font = getFontData();
        TextStartPosition tsp = new TextStartPosition(getHorizontalAlignment(), getVerticalAlignment());

        //align
        Rectangle bounds = calculateAlignedBounds();

        //correct shift
        Dimension shift = calculateBoundsShift();
        // This must match calculateRotatedShiftedAlignedBounds, or the painted text would drift
        // from the reported image size.
        bounds.x += shift.width;
        bounds.y += shift.height;

        //calculate correct rotation bounds
        Rectangle rotatedbounds = calculateRotatedBounds(bounds, getRotation());

        // Negating the rotated box's top-left puts the rotated text at the area origin. The width
        // and height passed are those of the unrotated box, and the orientation is passed in
        // degrees.
        device.drawString(-rotatedbounds.x, -rotatedbounds.y, bounds.width, bounds.height, tsp,
                mTextOperation.getLocation().getOrientation(), 0, font, new String[] { mTextOperation.getText() });
    }

    private TSPVertical getVerticalAlignment()
    {
        // Codes 0, 1 and 2 map to upper, center and lower, and any other value falls back to
        // upper. calculateAlignedBounds uses the same codes.
        switch (mTextOperation.getVerticalAlignment())
        {
            case 0:
             return TSPVertical.TSP_VERT_UPPER;

            case 1:
                return TSPVertical.TSP_VERT_CENTER;

            case 2:
                return TSPVertical.TSP_VERT_LOWER;

            default:
                return TSPVertical.TSP_VERT_UPPER;
        }
    }

    private TSPHorizontal getHorizontalAlignment()
    {
        switch (mTextOperation.getHorizontalAlignment())
        {
            case 0:
                return TSPHorizontal.TSP_HORIZ_LEFT;

            case 1:
                return TSPHorizontal.TSP_HORIZ_MIDDLE;

            case 2:
                return TSPHorizontal.TSP_HORIZ_RIGHT;

            default:
                return TSPHorizontal.TSP_HORIZ_LEFT;
        }
    }

    private FontData getFontData()
    {
        String fontName = getFontName(mTextOperation);
        Color color = mTextOperation.getTextColor();
        de.dorrevia.mtext.editor.device.Color textColor = de.dorrevia.mtext.editor.device.Color.BLACK;
        if(color != null)
        {
            textColor = new de.dorrevia.mtext.editor.device.Color(color.getRed(), color.getGreen(), color.getBlue());
        }

        //check for alias
        Map fontNameAliases = UI.getInstance().getFontNameAliases();
        // An alias replaces the name once and is not followed further.
        if(fontNameAliases.containsKey(fontName))
        {
            fontName = (String)fontNameAliases.get(fontName);
        }

        // The same resolved name is passed in all three name slots, with no background color.
        return mFontManager.getFont(
                new FontInformation(
                        fontName,
                        fontName,
                        fontName,
                        getFontSize(mTextOperation),
                        textColor,
                        null,
                        getAttributes(mTextOperation)
                ));
    }

    /**
     * Keeps only style bits 1 and 2 and drops every other bit. For example, style 7 yields 3.
     */
    private int getAttributes(TextOperation operation)
    {
        int result = 0;

        if((operation.getFontStyle() & 1) != 0)
        {
            result |= 1;
        }

        if((operation.getFontStyle() & 2) != 0)
        {
            result |= 2;
        }

        return result;
    }

    private double getRotation()
    {
        // The orientation is used in degrees as given, with no rounding to quarter turns, and
        // negated, so 30 gives -π/6.
        double result = Math.PI * -mTextOperation.getLocation().getOrientation() / 180.0;
        return result;
    }

    public static Rectangle calculateRotatedBounds(Rectangle bounds, double angle)
    {
        AffineTransform rotate = AffineTransform.getRotateInstance(angle);
        Shape result = rotate.createTransformedShape(bounds);
        // The rounded-out integer box enclosing the rotated rectangle.
        return result == null ? bounds : result.getBounds();
    }

    private Dimension calculateBoundsShift()
    {
        FontData fontData = getFontData();

        // The descent of 'y' stands for the font's descender depth. Only bottom alignment (code 2)
        // moves the box down by it, so the descender stays inside the box.
        int charDescent = fontData.getCharDescent('y');
        //y-shift according to descent char for bottom alignment only!!
        int shiftY = mTextOperation.getVerticalAlignment() == 2 ? charDescent : 0;

        return new Dimension(0, shiftY);
    }

    private Dimension calculateTextSize()
    {
        FontData font = getFontData();
        int width = font.getStringWidth(mTextOperation.getText());
        int height = font.getLineSpacing();

        return new Dimension(width, height);
    }

    /**
     * Places the text box relative to the anchor point. For example, a 100 by 20 box with
     * center/center alignment gives (-50,-10,100,20), while code 0 or an unknown code leaves that
     * edge at 0.
     */
    private Rectangle calculateAlignedBounds()
    {
        Dimension size = calculateTextSize();

        int posX = 0;
        int posY = 0;

        switch(mTextOperation.getHorizontalAlignment())
        {
            //center
            case 1:
                posX = -size.width/2;
                break;

            case 2:
                posX = -size.width;
                break;
        }

        switch(mTextOperation.getVerticalAlignment())
        {
            //center
            case 1:
                posY = -size.height/2;
                break;

            case 2:
                posY = -size.height;
                break;
        }

        return new Rectangle(posX, posY, size.width, size.height);
    }

    public Rectangle calculateRotatedShiftedAlignedBounds()
    {
        Dimension shift = calculateBoundsShift();
        Rectangle bounds = calculateAlignedBounds();

        bounds.x += shift.width;
        bounds.y += shift.height;

        return calculateRotatedBounds(bounds, getRotation());
    }

    public Dimension getImageSize()
    {
        Rectangle rect = calculateRotatedShiftedAlignedBounds();
        return (rect.getSize());
    }

    public Point getImagePosition()
    {
        Rectangle rect = calculateRotatedShiftedAlignedBounds();
        return rect.getLocation();
    }

    public static int getFontSize(TextOperation textOperation)
    {
        // The operation's size is in thousandths and is rounded to whole units, so 10500 gives 11.
        // A size of 0 gives 12.
        int fontSize = (textOperation.getFontSize() == 0 ? 12 : Math.round(textOperation.getFontSize() / 1000f));
        return fontSize;
    }

    public static String getFontName(TextOperation textOperation)
    {
        String fontName;
        if(textOperation.getFontName() != null)
        {
            fontName = textOperation.getFontName();
        }
        else
        {
            fontName = "SansSerif";
        }

        return fontName;
    }
}
