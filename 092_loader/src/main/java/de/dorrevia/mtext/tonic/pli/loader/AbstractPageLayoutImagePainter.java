/*
 * Paints a PageLayoutImage onto a Graphics2D target for the XML Graphics image pipeline,
 * stretching the image's own coordinate space to fill the requested area. paint reads whether
 * output is on screen, moves the origin to the area's corner, and computes one scale factor per
 * axis. It then hands a wrapping Graphics2D to the subclass's doPaint. The scale helpers,
 * buildFont and convertColor read the state that paint sets, so before the first paint they see
 * zero scales and print colors. Fonts resolve through FOP's FontInfo when one is supplied, with
 * 1000-unit AWT fonts cached per embed file, and otherwise come straight from AWT.
 */
package de.dorrevia.mtext.tonic.pli.loader;

import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.pli.PageLayoutImage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Map;

import org.apache.fop.fonts.CustomFont;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontMetrics;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.LazyFont;
import org.apache.fop.fonts.Typeface;
import org.apache.fop.fonts.awt.AWTFontWithTriplet;
import org.apache.fop.render.java2d.CustomFontMetricsMapper;
import org.apache.fop.render.java2d.FontMetricsMapper;
import org.apache.fop.util.ColorExt;
import org.apache.xmlgraphics.image.loader.RenderOnScreenHintKey;
import org.apache.xmlgraphics.java2d.AbstractGraphics2D;
import org.apache.xmlgraphics.java2d.DelegatingGraphics2D;
import org.apache.xmlgraphics.java2d.Graphics2DImagePainter;
import org.apache.xmlgraphics.java2d.color.DeviceCMYKColorSpace;

public abstract class AbstractPageLayoutImagePainter implements Graphics2DImagePainter {
    /**
     * Scale factors are stored multiplied by 1000, and INVSCALE divides that back out: an area 200
     * wide for an image 400 wide gives mScaleX = 500, and scaleXd(100) = 500 * 100 / 1000 = 50.
     */
    private static final double SCALE = 1000.0;
    private static final double INVSCALE = 1.0 / SCALE;

    /**
     * Width and height of this image are the millipoint sizes ImageInfoPageLayoutImage reports,
     * and paint divides the area size by them.
     */
    protected final PageLayoutImage mImage;
    /**
     * May be null; getAwtFont then builds plain AWT fonts by family name.
     */
    private final FontInfo mFontInfo;
    /**
     * Area size per image unit times 1000, recomputed on every paint call.
     */
    private double mScaleX;
    private double mScaleY;
    /**
     * Chooses the color conversion path in convertColor; false unless the rendering hint says
     * true.
     */
    private boolean mRenderOnScreen;

    public AbstractPageLayoutImagePainter(FontInfo fontInfo, PageLayoutImage image) {
        super();
        mFontInfo = fontInfo;
        mImage = image;
    }

    public Dimension getImageSize() {
        return new Dimension(mImage.getWidth(), mImage.getHeight());
    }

    /**
     * Only bold and italic are carried over, and a null style means plain. The size is in
     * millipoints and uses the vertical factor, so text follows the area height: 12000 mpt with
     * mScaleY 500 gives 6.0.
     */
    protected Font buildFont(String family, FontStyleValue style, UnitValue size) throws IOException {
        int styleValue = Font.PLAIN;
        if (style != null) {
            if (style.hasStyle(FontStyle.BOLD)) {
                styleValue |= Font.BOLD;
            }
            if (style.hasStyle(FontStyle.ITALICS)) {
                styleValue |= Font.ITALIC;
            }
        }
        float fontSize = scaleYf(size.getMpt());
        return getAwtFont(family, fontSize, styleValue);
    }

    private Font getAwtFont(String fontFamily, float fontSize, int fontStyle) throws IOException {
        if (mFontInfo != null) {
            Font font;
            Map<String, FontMetrics> fonts = mFontInfo.getFonts();
            Map<FontTriplet, String> triplets = mFontInfo.getFontTriplets();
            // The triplet has only two weights, 700 for bold and 400 otherwise, and only "italic"
            // or "normal" as style.
            FontTriplet triplet = FontInfo.createFontKey(fontFamily, (fontStyle & (Font.ITALIC)) != 0 ? "italic" : "normal",
                    (fontStyle & Font.BOLD) != 0 ? 700 : 400);
            String name = triplets.get(triplet);
            // When fontEntry ends up null, no instanceof branch below matches and the method
            // throws the IOException.
            FontMetrics fontEntry = fonts.get(name);
            font = null;
            String fontKey = null;

            // The embed file name serves as the AWT font cache key, and only these three kinds of
            // entry supply one.
            if (fontEntry instanceof LazyFont) {
                fontKey = ((LazyFont) fontEntry).getEmbedFileName();
                font = mFontInfo.getCachedAwtFont(fontKey);
            } else if (fontEntry instanceof CustomFont) {
                fontKey = ((CustomFont) fontEntry).getEmbedFileName();
                font = mFontInfo.getCachedAwtFont(fontKey);
            } else if (fontEntry instanceof CustomFontMetricsMapper) {
                Typeface typeface = ((CustomFontMetricsMapper) fontEntry).getTypeface();
                if (typeface instanceof LazyFont) {
                    fontKey = ((LazyFont) typeface).getEmbedFileName();
                    font = mFontInfo.getCachedAwtFont(fontKey);
                }
            }
            // reuse customized font if found in cache
            if (font != null) {
                // Cached fonts are kept at size 1000, so each use derives the requested size from
                // them.
                return new AWTFontWithTriplet(font.deriveFont(fontSize), triplet);
            }
            // BEGIN font customization
            if (fontEntry instanceof LazyFont) {
                // Wrapping a raw custom font lets the FontMetricsMapper branch below produce an
                // AWT Font from it.
                fontEntry = new CustomFontMetricsMapper((LazyFont) fontEntry);
            } else if (fontEntry instanceof CustomFont) {
                fontEntry = new CustomFontMetricsMapper((CustomFont) fontEntry);
            }
            // END font customization
            if (fontEntry instanceof FontMetricsMapper) {
                // The font is created at 1000 units so the cached copy can be derived to any size.
                // fontKey is still null here for a mapper whose typeface is not a LazyFont.
                font = ((FontMetricsMapper) fontEntry).getFont(1000);
                mFontInfo.cacheAwtFont(fontKey, font);
            } else {
                throw new IOException("The font '" + fontFamily + "' requested in page layout image"
                        + " configuration could not be found.");
            }
            font = font.deriveFont(fontSize);
            return new AWTFontWithTriplet(font, triplet);
        } else {
            // Without FontInfo the family name goes straight to AWT, with the style bits from
            // buildFont.
            Font font = new Font(fontFamily, fontStyle, 1000);
            font = font.deriveFont(fontSize);
            return font;
        }
    }

    /**
     * A null color yields the caller's default. NONE becomes fully transparent white, so anything
     * drawn with it stays invisible.
     */
    protected Color convertColor(de.dorrevia.mtext.tonic.dom.style.proptypes.Color color, Color defaultValue) {
        if (color == null) {
            return defaultValue;
        }
        if (color == de.dorrevia.mtext.tonic.dom.style.proptypes.Color.NONE) {
            return new Color(0xFF, 0xFF, 0xFF, 0);
        }

        /* Convert color to rgb/sRGB or cmyk/device (only one of them) depending on if we are rendering on
         * screen or print. Do NOT use both of them as converting from a combination of cmyk + RGB to RGB
         * will not give correct results all the time because the conversion from cmyk to RGB can not be
         * avoided.
         * If in doubt it is better to convert everything to RGB than to convert everything to cmyk because
         * all screen viewers are using RGB. cmyk can not be correctly viewed on screen because the
         * transformation depends on the chosen color space.
         */
        if (mRenderOnScreen) {
            // Screen output takes the color's own RGB view and keeps its alpha.
            final int[] rgb = color.toScreenRGB();
            return new Color(rgb[0], rgb[1], rgb[2], color.getAlpha());
        } else {
            if (color.isRGB()) {
                return new Color(color.getR(), color.getG(), color.getB(), color.getAlpha());
            } else {
                // The result carries the RGB values as a fallback, together with the four
                // components in the device CMYK space.
                final DeviceCMYKColorSpace cmykCs = DeviceCMYKColorSpace.getInstance();
                return ColorExt.createFromFoRgbIcc(color.getRfloat(), color.getGfloat(), color.getBfloat(), // alternative rgb
                        "#CMYK", null, cmykCs, new float[]{color.getC(), color.getM(), color.getY(), color.getK()});
            }
        }
    }

    /**
     * Undoes scaleXd, turning area units back into image units: with mScaleX 500, invScaleXd(50) =
     * 1000 * 50 / 500 = 100.
     */
    protected double invScaleXd(double value) {
        return SCALE * value / mScaleX;
    }

    protected double invScaleYd(double value) {
        return SCALE * value / mScaleY;
    }

    protected double scaleXd(double value) {
        return mScaleX * value * INVSCALE;
    }

    protected double scaleYd(double value) {
        return mScaleY * value * INVSCALE;
    }

    protected float scaleXf(double value) {
        return (float) (mScaleX * value * INVSCALE);
    }

    protected float scaleYf(double value) {
        return (float) (mScaleY * value * INVSCALE);
    }

    @Override
    public final void paint(Graphics2D g2d, Rectangle2D area) throws IOException {
        // The hint may be absent, and a missing value counts as print.
        setRenderOnScreen((Boolean) g2d.getRenderingHint(RenderOnScreenHintKey.INSTANCE));
        // The transform is saved so the finally block undoes the translation, even when painting
        // fails.
        AffineTransform transform = g2d.getTransform();
        try {
            g2d.translate(area.getX(), area.getY());
            // Example: an area 200000 wide for an image 400000 wide gives 500, which halves every
            // x coordinate.
            mScaleX = SCALE * area.getWidth() / mImage.getWidth();
            mScaleY = SCALE * area.getHeight() / mImage.getHeight();

            // draw image
            final DelegatingGraphics2D delegate = new G2DDelegate(g2d);
            // Subclasses draw through the delegate, whose calls reach g2d after the translation
            // above.
            doPaint(delegate);
        }
        catch (UnsupportedOperationException e) {
            // This exception passes through unchanged, while other runtime errors are wrapped
            // below into an IOException that prefixes their message.
            throw e;
        }
        catch (RuntimeException e) {
            final StringBuilder message = new StringBuilder();
            message.append("Error rendering page layout image: ").append(e.getMessage());
            throw new IOException(message.toString(), e);
        }
        finally {
            g2d.setTransform(transform);
        }
    }

    /**
     * Called only from paint, once the scale factors and the screen flag are set.
     */
    abstract void doPaint(Graphics2D g) throws IOException;

    protected boolean isRenderOnScreen() {
        return mRenderOnScreen;
    }

    protected void setRenderOnScreen(Boolean value) {
        // Both null and false give false.
        mRenderOnScreen = value != null && value;
    }

    /**
     * Forwards every call to the target Graphics2D except glyph drawing. wrap returns another
     * G2DDelegate, so any graphics it wraps gets the same glyph handling.
     */
    private static class G2DDelegate extends DelegatingGraphics2D {
        G2DDelegate(Graphics2D target) {
            super(target);
        }

        @Override
        protected DelegatingGraphics2D wrap(Graphics2D target) {
            return new G2DDelegate(target);
        }

        @Override
        public void drawGlyphVector(GlyphVector g, float x, float y) {
            // An AbstractGraphics2D target fills the glyph outlines at (x, y) by shifting the
            // origin there. The finally block shifts it back so later drawing is not offset.
            if (mGraphics2D instanceof AbstractGraphics2D) {
                translate(x, y);
                try {
                    ((AbstractGraphics2D) mGraphics2D).fillGlyphVector(g);
                }
                finally {
                    translate(-x, -y);
                }
            } else {
                super.drawGlyphVector(g, x, y);
            }
        }
    }
}
