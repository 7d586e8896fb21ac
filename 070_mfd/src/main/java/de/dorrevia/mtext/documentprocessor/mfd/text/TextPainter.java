/*
 * Paints one line of text from a TextOperation into a Java2D graphics context, acting as an image
 * painter whose own size is the rotated bounding box of the text. Font, size, style and color are
 * resolved through the FontManager. The text box is placed around its anchor by the alignment
 * codes, shifted down by the descent for bottom alignment, and then rotated by the orientation.
 * getImageSize and paint derive from that same box, so paint scales the device by the ratio of the
 * target area to the box and draws from the box's negated corner.
 */
package de.dorrevia.mtext.documentprocessor.mfd.text;

import de.dorrevia.moms.documentprocessor.operation.text.TextOperation;
import de.dorrevia.mtext.editor.device.java2d.Graphics2DDevice;
import de.dorrevia.mtext.editor.device.java2d.RendererGraphics2DDevice;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.editor.model.graf.TSPHorizontal;
import de.dorrevia.mtext.editor.model.graf.TSPVertical;
import de.dorrevia.mtext.editor.model.graf.TextStartPosition;
import de.dorrevia.mtext.format.font.FOPFontManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Map;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.image.FontInfoContainer;
import org.apache.xmlgraphics.image.loader.ImageProcessingHints;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;
import org.apache.xmlgraphics.java2d.Graphics2DImagePainter;

public class TextPainter implements Graphics2DImagePainter
{
    private final TextOperation mTextOperation;
    private final FontManager   mFontManager;
    private final FontInfo      mBitmapFontInfo;
    /**
     * Optional painting hints; null when built through the three-argument constructor, in which
     * case the device gets the default replacement-character setting.
     */
    private final Map           mHints;

    public TextPainter(TextOperation operation, FontManager fontManager, FontInfo bitmapFontInfo)
    {
        this(operation, fontManager, bitmapFontInfo, null);
    }

    public TextPainter(
        TextOperation operation,
        FontManager fontManager,
        FontInfo bitmapFontInfo,
        Map hints)
    {
        mTextOperation = operation;
        mFontManager = fontManager;
        mBitmapFontInfo = bitmapFontInfo;
        mHints = hints;
    }

    public void paint(Graphics2D g2d, Rectangle2D area)
    {
        // Moves the origin to the area's corner so all later coordinates are relative to the area.
        g2d.translate(area.getX(), area.getY());
        Dimension imageSize = getImageSize();
        // The scales map the text box onto the area, e.g. a 200 by 40 box painted into a 100 by 20
        // area gives 0.5 in both directions.
        double scaleX = area.getBounds2D().getWidth() / imageSize.width;
        double scaleY = area.getBounds2D().getHeight() / imageSize.height;

        // A new device is created on each call, so each paint uses the scales of its own area.
        RendererGraphics2DDevice device = new RendererGraphics2DDevice(scaleX, scaleY);
        device.setGraphics(g2d);

        setDeviceReplacementCharacter(device, mHints);

        // Outline font metrics come only from a FOP-backed font manager; other managers leave the
        // container with just the bitmap font info.
        FontInfo fontInfo = mFontManager instanceof FOPFontManager
            ? ((FOPFontManager)mFontManager).getFontInfo()
            : null;

        device.setFontInfoContainer(
            new FontInfoContainer(fontInfo, mBitmapFontInfo, null));

        FontData font = getFontData(mTextOperation);
        TextStartPosition tsp = new TextStartPosition(
            getHorizontalAlignment(),
            getVerticalAlignment());

        // Repeats the box computation of calculateRotatedShiftedAlignedBounds inline because
        // drawString still needs the unrotated width and height.
        Rectangle bounds = calculateAlignedBounds(mTextOperation);
        Dimension shift = calculateBoundsShift(mTextOperation);
        bounds.x += shift.width;
        bounds.y += shift.height;

        Rectangle rotatedbounds = calculateRotatedBounds(bounds, getRotation());
        // Drawing at the negated corner of the rotated box puts that corner at the translated
        // origin, so the rotated text falls inside the area; the orientation itself is passed on
        // to the device.
        device.drawString(
            -rotatedbounds.x,
            -rotatedbounds.y,
            bounds.width,
            bounds.height,
            tsp,
            mTextOperation.getLocation().getOrientation(),
            0,
            font,
            new String[]{ mTextOperation.getText()});
    }

    private TSPVertical getVerticalAlignment()
    {
        // Codes 0, 1 and 2 select top, center and bottom; any other code falls back to top, like
        // the default branch in calculateAlignedBounds.
        switch(mTextOperation.getVerticalAlignment())
        {
            case 1:
                return TSPVertical.TSP_VERT_CENTER;
            case 2:
                return TSPVertical.TSP_VERT_LOWER;
            case 0:
                return TSPVertical.TSP_VERT_UPPER;
            default:
                return TSPVertical.TSP_VERT_UPPER;
        }
    }

    private TSPHorizontal getHorizontalAlignment()
    {
        // Codes 0, 1 and 2 select left, middle and right; other codes fall back to left.
        switch(mTextOperation.getHorizontalAlignment())
        {
            case 1:
                return TSPHorizontal.TSP_HORIZ_MIDDLE;
            case 2:
                return TSPHorizontal.TSP_HORIZ_RIGHT;
            case 0:
                return TSPHorizontal.TSP_HORIZ_LEFT;
            default:
                return TSPHorizontal.TSP_HORIZ_LEFT;
        }
    }

    private FontData getFontData(TextOperation operation)
    {
        // A null text color becomes black; otherwise only red, green and blue are copied, so any
        // alpha is dropped.
        Color color = operation.getTextColor();

        de.dorrevia.mtext.editor.device.Color tempColor = (color == null ?
            de.dorrevia.mtext.editor.device.Color.BLACK :
            new de.dorrevia.mtext.editor.device.Color(
                color.getRed(),
                color.getGreen(),
                color.getBlue()));

        String fontName = getFontName(operation);
        // The one resolved name fills all three name slots of FontInformation.
        return mFontManager.getFont(new FontInformation(fontName,
             fontName,
             fontName,
             getFontSize(operation),
             tempColor,
             null,
             getAttributes(operation)));
    }

    private int getAttributes(TextOperation operation)
    {
        // Only bits 1 and 2 of the style are carried over, in place; e.g. style 7 yields 3, and
        // higher bits are ignored.
        int result = 0;
        if ((operation.getFontStyle() & 1) != 0)
            result |= 1;
        if ((operation.getFontStyle() & 2) != 0)
            result |= 2;
        return result;
    }

    private double getRotation()
    {
        // Converts the orientation from degrees to radians with the sign flipped, e.g. 90 gives
        // -π/2.
        return Math.PI
            * -mTextOperation.getLocation().getOrientation()
            / 180.0;
    }

    /**
     * The box used by paint and getImageSize, exposed publicly: aligned, then shifted, then
     * rotated.
     */
    public Rectangle calculateRotatedShiftedAlignedBounds()
    {
        Dimension shift = calculateBoundsShift(mTextOperation);
        Rectangle bounds = calculateAlignedBounds(mTextOperation);
        bounds.x += shift.width;
        bounds.y += shift.height;
        return calculateRotatedBounds(bounds, getRotation());
    }

    private Rectangle calculateAlignedBounds(TextOperation operation)
    {
        Dimension size = calculateTextSize(operation);
        int posX;

        // The anchor is the origin: code 1 centers the box on it, code 2 puts the box before it,
        // and anything else puts the box after it. E.g. a 100 by 20 box with codes 1 and 2 becomes
        // (-50, -20, 100, 20). Integer division truncates, so a width of 101 gives -50.
        switch(operation.getHorizontalAlignment())
        {
            case 1:
                posX = -size.width / 2;
                break;
            case 2:
                posX = -size.width;
                break;
            case 0:
            default:
                posX = 0;
                break;
        }

        int posY;
        switch(operation.getVerticalAlignment())
        {
            case 1:
                posY = -size.height / 2;
                break;
            case 2:
                posY = -size.height;
                break;
            case 0:
            default:
                posY = 0;
                break;
        }

        return new Rectangle(posX, posY, size.width, size.height);
    }

    private Dimension calculateBoundsShift(TextOperation operation)
    {
        // Only bottom alignment shifts, moving the box down by the descent of 'y'; the horizontal
        // shift is always zero.
        int shiftY = (operation.getVerticalAlignment() == 2
            ? getFontData(operation).getCharDescent('y')
            : 0);

        return new Dimension(
            0,
            shiftY);
    }

    private Dimension calculateTextSize(TextOperation operation)
    {
        FontData font = getFontData(operation);
        // Measures a single line: the width of the whole text, and the font's line spacing as the
        // height.
        int width = font.getStringWidth(operation.getText());
        int height = font.getLineSpacing();
        return new Dimension(width, height);
    }

    private Rectangle calculateRotatedBounds(Rectangle bounds, double angle)
    {
        // Rotates about the origin and returns the axis-aligned box enclosing the result; e.g. (0,
        // 0, 100, 20) rotated by -π/2 becomes roughly (0, -100, 20, 100).
        AffineTransform rotate = AffineTransform.getRotateInstance(angle);
        Shape result = rotate.createTransformedShape(bounds);
        return result == null ? bounds : result.getBounds();
    }

    public Dimension getImageSize()
    {
        // paint divides the target area by this size to get its scales.
        Rectangle bounds = calculateRotatedShiftedAlignedBounds();
        return bounds.getSize();
    }

    /**
     * Liefert die Schriftgröße, ist keine vorhanden wird sie auf einen
     * defaultWert von 12 gesetzt
     * @param textOperation die TextOperation in der nach der Schriftgröße gefragt wird
     * @return die Schriftgröße in Punkt
     */
    public static int getFontSize(TextOperation textOperation)
    {
        int fontSize = textOperation.getFontSize();
        // Sizes are held in thousandths of a point and rounded to whole points, e.g. 10500 gives
        // 11 and 400 gives 0.
        return fontSize == 0 ? 12 : Math.round(fontSize / 1000f);
    }

    public static String getFontName(TextOperation textOperation)
    {
        String fontName = textOperation.getFontName();
        // A missing name falls back to Java's logical font SansSerif.
        if (fontName == null)
            fontName = "SansSerif";

        return fontName;
    }

    /**
     * Set the replacement character on the {@link Graphics2DDevice}
     * from the {@link FOUserAgent} within the hints map, or the default
     * settings if there is none.
     */
    private void setDeviceReplacementCharacter(
        Graphics2DDevice device,
        Map hints)
    {
        boolean done = false;
        if (hints != null)
        {
            ImageSessionContext ctx =
                (ImageSessionContext)hints.get(ImageProcessingHints.IMAGE_SESSION_CONTEXT);
            if (ctx instanceof FOUserAgent.ImageSessionContext)
            {
                FOUserAgent agent =
                    ((FOUserAgent.ImageSessionContext)ctx).getUserAgent();
                if (agent != null)
                {
                    Character replacement = agent.getReplacementCharacter();
                    boolean checkEnabled = agent.isMissingCharsCheckEnabled();
                    device.setReplacementCharacter(replacement, checkEnabled);
                    done = true;
                }
            }
        }
        // Without hints, without a FOP session context or without a user agent, the device gets no
        // replacement character and has the missing-character check switched on.
        if (!done)
            device.setReplacementCharacter(null, true);
    }
}
