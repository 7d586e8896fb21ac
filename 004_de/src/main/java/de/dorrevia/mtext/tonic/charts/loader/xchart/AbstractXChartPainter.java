/*
 * Turns a ChartStyle into xchart styler settings and paints an xchart chart into a target area of
 * a Graphics2D. The paint method records the render-on-screen hint and translates and scales the
 * caller's context so that the chart's own size maps onto the area. It then wraps the context in a
 * delegating Graphics2D and hands it to the subclass's doPaint. Subclasses build their xchart
 * chart in doPaint and call setupCommonStylerAttributes before painting, so fonts, colors, legend,
 * title, locale, grid and series markers come from the style. Runtime failures other than
 * UnsupportedOperationException leave paint as IOException, and the caller's transform is restored
 * in every case.
 */
package de.dorrevia.mtext.tonic.charts.loader.xchart;

import de.dorrevia.mtext.tonic.charts.Chart;
import de.dorrevia.mtext.tonic.charts.loader.AbstractChartPainter;
import de.dorrevia.mtext.tonic.charts.style.ChartStyle;
import de.dorrevia.mtext.tonic.charts.style.proptypes.LegendPosition;
import de.dorrevia.mtext.tonic.charts.style.proptypes.PlotMarkerType;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Locale;

import org.apache.fop.fonts.FontInfo;
import org.apache.xmlgraphics.image.loader.RenderOnScreenHintKey;
import org.apache.xmlgraphics.java2d.AbstractGraphics2D;
import org.apache.xmlgraphics.java2d.DelegatingGraphics2D;
import org.knowm.xchart.style.AxesChartStyler;
import org.knowm.xchart.style.Styler;
import org.knowm.xchart.style.markers.Circle;
import org.knowm.xchart.style.markers.Cross;
import org.knowm.xchart.style.markers.Diamond;
import org.knowm.xchart.style.markers.Marker;
import org.knowm.xchart.style.markers.None;
import org.knowm.xchart.style.markers.Oval;
import org.knowm.xchart.style.markers.Plus;
import org.knowm.xchart.style.markers.Rectangle;
import org.knowm.xchart.style.markers.Square;
import org.knowm.xchart.style.markers.Trapezoid;
import org.knowm.xchart.style.markers.TriangleDown;
import org.knowm.xchart.style.markers.TriangleUp;

/**
 * Contains common code for all painter that use the knowm.org/xchart library.
 *
 */
abstract class AbstractXChartPainter extends AbstractChartPainter {
    public AbstractXChartPainter(FontInfo fontInfo, Chart chart) {
        super(fontInfo, chart);
    }

    /**
     * Adds the relevant styling information from the ChartStyle info to the Styler attribute.
     *
     * @param yScale The scale factor of the y-axis to convert pt to pixel.
     * @param chart  The chart contains the chart title which has to be set.
     * @param styler The Styler object that acts as base object.
     * @param style  Contains the styling information.
     * @throws IOException Indicates errors during rendering.
     */
    protected void setupCommonStylerAttributes(double yScale, org.knowm.xchart.internal.chartpart.Chart chart,
        Styler styler, ChartStyle style) throws IOException {
        // The default font is built first, with no base font, because the legend, title,
        // axis-title and axis-tick fonts below are each built with it passed in as their base.
        String defaultFontFamily = getDefaultFontFamily(style);
        Font defaultFont = buildFont(defaultFontFamily, null, style.getDefaultFontFamily(), style.getDefaultFontStyle(),
            style.getDefaultFontSize(), yScale);
        // This must run before the legend, title and axis-title colors are set, since each of
        // those passes the chart font color set here as its second argument.
        styler.setChartFontColor(convertColor(style.getDefaultTextColor(), styler.getChartFontColor()));

        // Legend
        Font legendFont = buildFont(defaultFontFamily, defaultFont, style.getLegendFontFamily(), style.getLegendFontStyle(),
            style.getLegendFontSize(), yScale);
        styler.setLegendFont(legendFont);
        styler.setLegendFontColor(convertColor(style.getLegendTextColor(), styler.getChartFontColor()));
        LegendPosition legendPosition = style.getLegendPosition();
        // NONE only hides the legend. The switch's default branch handles NONE and any unmapped
        // value by leaving xchart's position unchanged. A null position would make the switch
        // throw NullPointerException.
        styler.setLegendVisible(legendPosition != LegendPosition.NONE);
        switch (legendPosition) {
            case OUTSIDE_RIGHT:
                styler.setLegendPosition(org.knowm.xchart.style.Styler.LegendPosition.OutsideE);
                break;
            case OUTSIDE_BOTTOM:
                styler.setLegendPosition(org.knowm.xchart.style.Styler.LegendPosition.OutsideS);
                break;
            case INSIDE_TOP:
                styler.setLegendPosition(org.knowm.xchart.style.Styler.LegendPosition.InsideN);
                break;
            case INSIDE_TOP_LEFT:
                styler.setLegendPosition(org.knowm.xchart.style.Styler.LegendPosition.InsideNW);
                break;
            case INSIDE_TOP_RIGHT:
                styler.setLegendPosition(org.knowm.xchart.style.Styler.LegendPosition.InsideNE);
                break;
            case INSIDE_BOTTOM:
                styler.setLegendPosition(org.knowm.xchart.style.Styler.LegendPosition.InsideS);
                break;
            case INSIDE_BOTTOM_LEFT:
                styler.setLegendPosition(org.knowm.xchart.style.Styler.LegendPosition.InsideSW);
                break;
            case INSIDE_BOTTOM_RIGHT:
                styler.setLegendPosition(org.knowm.xchart.style.Styler.LegendPosition.InsideSE);
                break;
            default:
                break;
        }
        styler.setLegendBackgroundColor(convertColor(style.getLegendBackgroundColor(), styler.getLegendBackgroundColor()));
        styler.setLegendBorderColor(convertColor(style.getLegendBorderColor(), styler.getLegendBorderColor()));

        // Annotations and the base font use the default font and default text color.
        // PieChartPainter later replaces the annotation font and color.
        styler.setAnnotationsFontColor(convertColor(style.getDefaultTextColor(), styler.getAnnotationsFontColor()));
        styler.setAnnotationsFont(defaultFont);
        styler.setBaseFont(defaultFont);

        // Title
        Font titleFont = buildFont(defaultFontFamily, defaultFont, style.getTitleFontFamily(), style.getTitleFontStyle(),
            style.getTitleFontSize(), yScale);
        styler.setChartTitleFont(titleFont);
        // The title text is set on the chart only when the title is visible and its color is not
        // NONE. The title font is set either way, and a missing chart name becomes an empty title.
        if (style.getTitleVisible() && style.getTitleColor() != Color.NONE) {
            String title = extractLocalizableValue(mChart.getName(), "");
            chart.setTitle(title);
            styler.setChartTitleFontColor(convertColor(style.getTitleColor(), styler.getChartFontColor()));
        }
        styler.setInfoPanelFont(defaultFont);

        styler.setChartBackgroundColor(convertColor(style.getBackgroundColor(), styler.getChartBackgroundColor()));

        // The locale is kept in a variable so the axes styler below can receive it as well. A null
        // language leaves xchart's locale untouched.
        Locale locale = null;
        Language language = mChart.getLanguage();
        if (language != null) {
            locale = new Locale(language.getLanguage(), language.getCountry(), language.getVariant());
            styler.setLocale(locale);
        }

        Color plotBorderColor = style.getPlotBorderColor();
        // A NONE border color hides the plot border instead of being converted.
        if (plotBorderColor == Color.NONE) {
            styler.setPlotBorderVisible(false);
        } else {
            styler.setPlotBorderColor(convertColor(plotBorderColor, styler.getPlotBorderColor()));
        }

        // Only axis-based stylers get the axis fonts, colors, grid, ticks and rotation.
        // BarChartPainter's CategoryStyler enters this block, and PieChartPainter's PieStyler
        // skips it.
        if (styler instanceof AxesChartStyler) {
            AxesChartStyler axesStyler = (AxesChartStyler) styler;
            Font axisTitleFont = buildFont(defaultFontFamily, defaultFont, style.getAxisLabelFontFamily(),
                style.getAxisLabelFontStyle(), style.getAxisLabelFontSize(), yScale);
            axesStyler.setAxisTitleFont(axisTitleFont);
            Font axisTickFont = buildFont(defaultFontFamily, defaultFont, style.getAxisTicksFontFamily(),
                style.getAxisTicksFontStyle(), style.getAxisTicksFontSize(), yScale);
            axesStyler.setAxisTickLabelsFont(axisTickFont);

            axesStyler.setXAxisTitleColor(convertColor(style.getAxisLabelTextColor(), styler.getChartFontColor()));
            // The Y-axis title copies the X-axis title color, so the two always match and this
            // line must follow the line above.
            axesStyler.setYAxisTitleColor(axesStyler.getXAxisTitleColor());

            if (locale != null) {
                axesStyler.setLocale(locale);
            }

            Color gridColor = style.getGridColor();
            // A NONE grid color hides both horizontal and vertical grid lines rather than coloring
            // them.
            if (gridColor == Color.NONE) {
                axesStyler.setPlotGridHorizontalLinesVisible(false);
                axesStyler.setPlotGridVerticalLinesVisible(false);
            } else {
                axesStyler.setPlotGridLinesColor(convertColor(gridColor, axesStyler.getPlotGridLinesColor()));
            }

            axesStyler.setAxisTitlesVisible(style.getAxisLabelVisible());

            axesStyler.setAxisTicksMarksVisible(style.getAxisTickMarksVisible());
            axesStyler.setAxisTickLabelsColor(
                convertColor(style.getAxisTicksTextColor(), axesStyler.getAxisTickLabelsColor()));
            // The tick marks take the axis line color, not a tick-specific color.
            axesStyler.setAxisTickMarksColor(convertColor(style.getAxisLineColor(), axesStyler.getAxisTickMarksColor()));

            // A null rotation keeps xchart's default label rotation.
            if (style.getAxisXTicksRotation() != null) {
                axesStyler.setXAxisLabelRotation(style.getAxisXTicksRotation());
            }
        }

        styler.setSeriesColors(convertColors(style.getPlotColors(), styler.getSeriesColors()));
        // Style colors and markers are merged with xchart's current defaults. For markers, the
        // style's entries fill the leading positions and the defaults fill the rest.
        styler.setSeriesMarkers(convertMarkerTypes(style.getPlotMarkerTypes(), styler.getSeriesMarkers()));
    }

    /**
     * Returns the default font family name that is defined in the style information.
     *
     * @param style Utility object that contains the style information.
     * @return The standard font family name.
     */
    protected String getDefaultFontFamily(ChartStyle style) {
        final FontFamily defaultFF = style.getDefaultFontFamily();
        // If the style has no default family, or Utils.isEmpty reports its name empty, "SANS" is
        // used. Otherwise the style's family name is returned as is.
        String defaultFontFamily = defaultFF != null && !Utils.isEmpty(defaultFF.getFamily()) ? defaultFF.getFamily() : "SANS";
        return defaultFontFamily;
    }

    /**
     * A null style list returns the defaults unchanged. The result is as long as the longer of the
     * two arrays: style entries come first, then defaults fill the remaining slots. For example, 2
     * style types and 5 defaults give 5 slots, with slots 0–1 converted and slots 2–4 taken from
     * defaults[2..4]. With null defaults the result holds only converted entries, some of which
     * may be null.
     */
    private Marker[] convertMarkerTypes(PlotMarkerType[] markerTypes, Marker[] defaults) {
        if (markerTypes == null) {
            return defaults;
        }

        int defaultsLen = defaults == null ? 0 : defaults.length;
        Marker[] result = new Marker[Math.max(markerTypes.length, defaultsLen)];
        for (int i = 0; i < markerTypes.length; i++) {
            result[i] = convertMarkerType(markerTypes[i]);
        }

        if (defaults != null) {
            for (int i = markerTypes.length; i < result.length; i++) {
                result[i] = defaults[i];
            }
            return result;
        }

        return result;
    }

    /**
     * Each call creates a new xchart marker instance. A null or unmapped type yields null, which
     * leaves a null slot in the marker array.
     */
    private Marker convertMarkerType(PlotMarkerType type) {
        if (type == null) {
            return null;
        }

        switch (type) {
            case NONE:
                return new None();
            case CIRCLE:
                return new Circle();
            case CROSS:
                return new Cross();
            case DIAMOND:
                return new Diamond();
            case OVAL:
                return new Oval();
            case PLUS:
                return new Plus();
            case RECTANGLE:
                return new Rectangle();
            case SQUARE:
                return new Square();
            case TRAPEZOID:
                return new Trapezoid();
            case TRIANGLEDOWN:
                return new TriangleDown();
            case TRIANGLEUP:
                return new TriangleUp();
            default:
                return null;
        }
    }

    /**
     * Initializes the RenderOnScreen setting and scales the drawing context to the target area before calling the
     * drawing method.
     */
    public final void paint(Graphics2D g2d, Rectangle2D area) throws IOException {
        // An unset hint is read as null and passed through as a null Boolean.
        setRenderOnScreen((Boolean) g2d.getRenderingHint(RenderOnScreenHintKey.INSTANCE));

        // The transform is saved because translate and scale below change the caller's context.
        // The finally block restores it even when painting fails.
        final AffineTransform transform = g2d.getTransform();

        try {
            // Move the drawing offset to the target x/y position
            g2d.translate(area.getX(), area.getY());

            // xchart takes the size in pixel, so the chart size in points is scaled to the size of the target area
            double xScale = 1000 * area.getWidth() / mChart.getWidth().getMpt();
            double yScale = 1000 * area.getHeight() / mChart.getHeight().getMpt();
            area = new Rectangle2D.Double(0, 0, mChart.getWidth().getMpt() / 1000.0, mChart.getHeight().getMpt() / 1000.0);

            // Resize the g2d context to the screen size for the xchart render code.
            g2d.scale(xScale, yScale);

            DelegatingGraphics2D delegate = new XYChartG2D(g2d);
            // doPaint receives the fixed value 0.001 as its yScale, not the yScale computed above.
            // It passes that value on to setupCommonStylerAttributes and buildFont.
            doPaint(delegate, area, 0.001);
        } catch (UnsupportedOperationException uoe) {
            throw uoe;
        } catch (RuntimeException e) {
            StringBuilder message = new StringBuilder();
            message.append("Error rendering a chart: ");
            message.append(e.getMessage());
            message.append(" (");
            message.append(mChart == null ? "null" : mChart.toString());
            message.append(")");
            throw new IOException(message.toString(), e);
        } finally {
            // Restore the original transform
            g2d.setTransform(transform);
        }
    }

    protected abstract void doPaint(Graphics2D g2d, Rectangle2D area, double yScale) throws IOException;

    /**
     * Wraps the scaled context for xchart. Its wrap method returns another XYChartG2D, so any
     * context this delegate wraps keeps the same two overrides.
     */
    private static class XYChartG2D extends DelegatingGraphics2D {
        XYChartG2D(Graphics2D graphics2d) {
            super(graphics2d);
        }

        protected DelegatingGraphics2D wrap(Graphics2D graphics2d) {
            return new XYChartG2D(graphics2d);
        }

        @Override
        public void drawGlyphVector(GlyphVector g, float x, float y) {
            // When the target is an AbstractGraphics2D, the glyph vector is filled at (x, y) by
            // moving the origin there and back. The finally block undoes the translation even if
            // the fill throws. Any other target gets the plain delegated draw.
            if (mGraphics2D instanceof AbstractGraphics2D) {
                translate(x, y);
                try {
                    ((AbstractGraphics2D) mGraphics2D).fillGlyphVector(g);
                } finally {
                    translate(-x, -y);
                }
            } else {
                super.drawGlyphVector(g, x, y);
            }
        }

        /**
         * Hints that xchart sets are discarded, so the hints on the caller's context stay as they
         * were during chart painting.
         */
        @Override
        public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
            // NO-OP
        }
    }
}
