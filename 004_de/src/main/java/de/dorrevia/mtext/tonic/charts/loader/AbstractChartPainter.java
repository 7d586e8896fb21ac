/*
 * Base for painters that draw a Chart as a Graphics2D image: it turns chart style values into AWT
 * fonts and colors, and chart data rows into arrays that subclasses can plot. Fonts are looked up
 * through the FOP FontInfo when one is given, and the unscaled AWT font is shared through its
 * cache, keyed by the font's embed file name. Without a FontInfo, plain AWT fonts are created. The
 * render-on-screen flag decides how convertColor maps colors, so it has to be set before colors
 * are converted.
 */
package de.dorrevia.mtext.tonic.charts.loader;

import de.dorrevia.mtext.tonic.charts.AbstractDataRow;
import de.dorrevia.mtext.tonic.charts.AbstractStaticDataRow;
import de.dorrevia.mtext.tonic.charts.Chart;
import de.dorrevia.mtext.tonic.charts.DateDataRow;
import de.dorrevia.mtext.tonic.charts.NumberDataRow;
import de.dorrevia.mtext.tonic.charts.StringDataRow;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.NumberValueFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.IOException;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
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
import org.apache.xmlgraphics.java2d.Graphics2DImagePainter;
import org.apache.xmlgraphics.java2d.color.DeviceCMYKColorSpace;

public abstract class AbstractChartPainter implements Graphics2DImagePainter
{
    //
    // Attributes
    //

    private final FontInfo mFontInfo;
    protected final Chart mChart;
    /**
     * False until setRenderOnScreen is called; it selects screen RGB output instead of print
     * output (RGB, or CMYK through ColorExt) in convertColor.
     */
    private boolean mRenderOnScreen;

    //
    // Constructor
    //

    public AbstractChartPainter(FontInfo fontInfo, Chart chart)
    {
        mFontInfo = fontInfo;
        mChart = chart;
    }

    //
    // Protected Methods
    //	

    protected Font buildFont(String defaultFontName, Font defaultFont, FontFamily family, FontStyleValue style,
            UnitValue size, double yScale) throws IOException
    {
        // With no overrides at all the default font is returned unchanged, which is null when no
        // default font was given.
        if (family == null && style == null && size == null)
        {
            return defaultFont;
        }

        // Style bits start from the default font and are only ever ORed in, so a style value can
        // add bold or italic but never remove them.
        int styleValue = defaultFont == null ? Font.PLAIN : defaultFont.getStyle();
        if (style != null)
        {
            if (style.hasStyle(FontStyle.BOLD))
            {
                styleValue |= Font.BOLD;
            }
            if (style.hasStyle(FontStyle.ITALICS))
            {
                styleValue |= Font.ITALIC;
            }
        }

        // An explicit size is getMpt scaled by yScale, e.g. 10000 with yScale 0.5 gives 5000;
        // without a size the default font's size is used as is (not scaled again), or 12000 times
        // yScale when there is no default font.
        float fontSize = (size == null)
                ? (defaultFont == null ? (float) (12000 * yScale) : defaultFont.getSize2D())
                : (float) (size.getMpt() * yScale);

        return getAwtFont(family == null ? defaultFontName : family.getFamily(), fontSize, styleValue);
    }

    /**
     * Both paths create or fetch the font at size 1000 and then derive the requested size, so
     * cached fonts stay size-independent.
     */
    private Font getAwtFont(String fontFamily, float fontSize, int fontStyle) throws IOException
    {
        // Try to get the AWT font via the configured font metrics
        if (mFontInfo != null)
        {
            // Get the font metrics
            Map<String, FontMetrics> fonts = mFontInfo.getFonts();
            Map<FontTriplet, String> triplets = mFontInfo.getFontTriplets();
            // Italic maps to "italic" or "normal" and bold to weight 700 or 400, e.g. BOLD|ITALIC
            // for "Arial" gives the key (Arial, italic, 700).
            FontTriplet triplet = FontInfo.createFontKey(fontFamily, (fontStyle & Font.ITALIC) != 0
                    ? "italic"
                    : "normal", (fontStyle & Font.BOLD) != 0 ? 700 : 400);

            String name = triplets.get(triplet);
            // If no metrics are registered for the triplet, none of the type checks below match
            // and the IOException is thrown.
            FontMetrics fontMetrics = fonts.get(name);
            Font cachedAwtFont = null;
            String fontKey = null;

            // Check if an AWT font is cached
            if (fontMetrics instanceof LazyFont)
            {
                fontKey = ((LazyFont) fontMetrics).getEmbedFileName();
                cachedAwtFont = mFontInfo.getCachedAwtFont(fontKey);
            }
            else if (fontMetrics instanceof CustomFont)
            {
                fontKey = ((CustomFont) fontMetrics).getEmbedFileName();
                cachedAwtFont = mFontInfo.getCachedAwtFont(fontKey);
            }
            else if (fontMetrics instanceof CustomFontMetricsMapper)
            {
                Typeface typeface = ((CustomFontMetricsMapper) fontMetrics).getTypeface();

                if (typeface instanceof LazyFont)
                {
                    fontKey = ((LazyFont) typeface).getEmbedFileName();
                    cachedAwtFont = mFontInfo.getCachedAwtFont(fontKey);
                }
            }

            if (cachedAwtFont != null)
            {
                // The cached font was stored at size 1000, so deriving the requested size gives
                // the same result as a fresh build.
                return new AWTFontWithTriplet(cachedAwtFont.deriveFont(fontSize), triplet);
            }

            // Raw font metrics are wrapped so that they, like any FontMetricsMapper, can produce
            // an AWT font.
            if (fontMetrics instanceof LazyFont)
            {
                fontMetrics = new CustomFontMetricsMapper((LazyFont) fontMetrics);
            }
            else if (fontMetrics instanceof CustomFont)
            {
                fontMetrics = new CustomFontMetricsMapper((CustomFont) fontMetrics);
            }
            if (fontMetrics instanceof FontMetricsMapper)
            {
                FontMetricsMapper fontMetric = (FontMetricsMapper) fontMetrics;

                Font font = fontMetric.getFont(1000); // Font at 1 point size

                // The unscaled font is cached before resizing so later requests at other sizes can
                // reuse it; fontKey may be null here for mappers that carry no embed file name.
                mFontInfo.cacheAwtFont(fontKey, font);

                font = font.deriveFont(fontSize);

                return new AWTFontWithTriplet(font, triplet);
            }
            else
            {
                // Reached when the metrics cannot produce an AWT font, including when none were
                // found.
                throw new IOException("The font '" + fontFamily
                        + "' requested in a chart configuration could not be found.");
            }

        }
        else
        {
            // No font info: create the AWT font directly
            Font font = new Font(fontFamily, fontStyle, 1000);
            return font.deriveFont(fontSize);
        }
    }

    /**
     * Exposes the row's value format as a java.text.Format that formats in the chart's language;
     * rows that are not static, or that have no format, give null, and parsing through the
     * returned Format always yields null.
     */
    protected Format extractFormat(AbstractDataRow values)
    {
        if (!(values instanceof AbstractStaticDataRow))
        {
            return null;
        }

        final AbstractValueFormat fmt = ((AbstractStaticDataRow) values).getFormat();
        if (fmt == null)
        {
            return null;
        }

        return new Format()
        {
            @Override
            public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
            {
                toAppendTo.append(fmt.format(obj, mChart.getLanguage()));
                return toAppendTo;
            }

            @Override
            public Object parseObject(String source, ParsePosition pos)
            {
                return null; // We don't need this here
            }
        };
    }

    /**
     * Returns one double per row entry: numbers as is, dates as epoch milliseconds, strings as
     * parsed numbers or their 1-based position; other static row kinds leave zeros and non-static
     * rows give null. E.g. strings ["a", "7"] with tryConvertString give [1.0, 7.0] if "a" fails
     * to parse and "7" parses to 7.
     */
    protected double[] convertValues(AbstractDataRow values, List<ValueLabel> valueLabels,
            boolean tryConvertString) throws IOException
    {
        if (!(values instanceof AbstractStaticDataRow))
        {
            return null;
        }

        AbstractStaticDataRow row = (AbstractStaticDataRow) values;

        double[] result = new double[row.getLength()];
        if (row instanceof NumberDataRow)
        {
            Number[] rowData = ((NumberDataRow) row).getData();
            for (int i = 0; i < result.length; ++i)
            {
                result[i] = rowData[i].doubleValue();
            }
        }
        else if (row instanceof DateDataRow)
        {
            Date[] rowData = ((DateDataRow) row).getData();
            for (int i = 0; i < result.length; ++i)
            {
                result[i] = rowData[i].getTime();
            }
        }
        else if (row instanceof StringDataRow)
        {
            String[] rowData = ((StringDataRow) row).getData();

            // The input format is built once per call for the chart language and reused for every
            // entry.
            NumberValueFormat inputFormat = NumberValueFormat.createInputDefault(mChart.getLanguage());
            for (int i = 0; i < result.length; ++i)
            {
                Number number;
                if (tryConvertString)
                {
                    AbstractValueFormat.ParseResult<Number> parseResult = inputFormat.parse(rowData[i]);
                    if (!parseResult.isError())
                    {
                        number = parseResult.getValue();
                    }
                    else
                    {
                        // Unparsable strings fall back to their 1-based index so that categories
                        // still get distinct ascending positions.
                        number = (double) (i + 1);
                    }
                }
                else
                {
                    number = (double) (i + 1);
                }

                result[i] = number.doubleValue();
            }
        }

        // Appends, never clears, one label per value; the row must supply at least getLength
        // labels.
        if (valueLabels != null)
        {
            List<String> labels = row.getLabels();
            for (int i = 0; i < result.length; ++i)
            {
                valueLabels.add(new ValueLabel(result[i], labels.get(i)));
            }
        }
        return result;
    }

    /**
     * Null entries stay null; any other entry becomes its toString.
     */
    protected String[] convertStringValues(AbstractDataRow values)
    {
        if (!(values instanceof AbstractStaticDataRow))
        {
            return null;
        }

        AbstractStaticDataRow row = (AbstractStaticDataRow) values;

        String[] result = new String[row.getLength()];
        Object[] rowData = row.getData();
        for (int i = 0; i < result.length; ++i)
        {
            result[i] = rowData[i] == null ? null : rowData[i].toString();
        }
        return result;
    }

    /**
     * Given colors come first and the defaults fill the remaining slots by index, e.g. 2 colors
     * and 5 defaults give the 2 converted colors followed by defaults[2..4]. A null or empty array
     * returns defaults as is, and null entries convert to null. defaults.length is read whenever
     * colors is non-empty, so defaults must then be non-null.
     */
    protected Color[] convertColors(de.dorrevia.mtext.tonic.dom.style.proptypes.Color[] colors, Color[] defaults)
    {
        if (colors == null)
        {
            return defaults;
        }

        ArrayList<Color> result = new ArrayList<>();
        for (de.dorrevia.mtext.tonic.dom.style.proptypes.Color clr:colors)
        {
            result.add(convertColor(clr, null));
        }

        if (result.size() == 0)
        {
            return defaults;
        }

        for (int i = result.size(); i < defaults.length; ++i)
        {
            result.add(defaults[i]);
        }

        return result.toArray(new Color[result.size()]);
    }

    protected Color convertColor(
            de.dorrevia.mtext.tonic.dom.style.proptypes.Color color,
            Color defaultValue)
    {
        if (color == null)
        {
            return defaultValue;
        }
        else if (color == de.dorrevia.mtext.tonic.dom.style.proptypes.Color.NONE)
        {
            return new Color(255, 255, 255, 0); // RGB white with 0 alpha
        }
        else if (mRenderOnScreen)
        {
            // On screen the color's own screen RGB conversion is used, keeping its alpha.
            int[] rgb = color.toScreenRGB();
            return new Color(rgb[0], rgb[1], rgb[2], color.getAlpha());
        }
        else
        {
            if (color.isRGB())
            {
                return new Color(color.getR(), color.getG(), color.getB(), color.getAlpha());
            }
            else
            {
                // Non-RGB colors keep their CMYK components in the device CMYK space, with the RGB
                // floats as the sRGB fallback.
                DeviceCMYKColorSpace cmykCs = DeviceCMYKColorSpace.getInstance();
                return ColorExt.createFromFoRgbIcc(
                        color.getRfloat(), color.getGfloat(), color.getBfloat(), "#CMYK", null, cmykCs,
                        new float[]{color.getC(), color.getM(), color.getY(), color.getK()});
            }
        }
    }

    @Override
    public Dimension getImageSize()
    {
        // Image size is taken directly from the getMpt values of the chart's width and height.
        return new Dimension(mChart.getWidth().getMpt(), mChart.getHeight().getMpt());
    }

    protected String extractLocalizableValue(Localizable value, String defaultValue)
    {
        // Localized text is resolved in the chart's language; a null value yields the given
        // default.
        return (value == null) ? defaultValue : value.getValue(mChart.getLanguage());
    }

    protected boolean isRenderOnScreen()
    {
        return mRenderOnScreen;
    }

    protected void setRenderOnScreen(Boolean renderOnScreen)
    {
        // A null Boolean counts as false.
        mRenderOnScreen = (renderOnScreen != null && renderOnScreen);
    }
}
