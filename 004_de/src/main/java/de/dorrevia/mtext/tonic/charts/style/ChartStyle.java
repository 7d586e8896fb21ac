/*
 * Holds the styling of a chart as typed properties in the AbstractStyle property store, keyed by
 * ChartProperties and CommonProperties constants. Builder setters write single values straight
 * into the style being built through getBuiltInstance, and each getter reads the same key back.
 * Plot colors and plot marker types are collected in lists on the Builder and are turned into
 * arrays and written only inside initialize. Which property groups are supported comes from a
 * fixed set of two string ids, and isFor accepts only Chart elements. The constructor is private,
 * so new styles come from builder(), FACTORY or createInstance.
 */
package de.dorrevia.mtext.tonic.charts.style;

import de.dorrevia.mtext.tonic.charts.Chart;
import de.dorrevia.mtext.tonic.charts.style.propgroup.ChartProperties;
import de.dorrevia.mtext.tonic.charts.style.propgroup.ChartPropertyGroup;
import de.dorrevia.mtext.tonic.charts.style.proptypes.Axis;
import de.dorrevia.mtext.tonic.charts.style.proptypes.LegendPosition;
import de.dorrevia.mtext.tonic.charts.style.proptypes.PlotMarkerType;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Implements both group interfaces, so the getters below serve both CommonPropertyGroup and
 * ChartPropertyGroup, matching the two ids listed in PROPERTY_GROUPS.
 */
public class ChartStyle
    extends AbstractStyle<Chart>
    implements CommonPropertyGroup, ChartPropertyGroup {

    /**
     * Factory form of builder(): every call to builder() returns a new Builder, so builders made
     * through one shared factory never share buffered plot lists.
     */
    public static class BuilderFactory
        extends AbstractStyle.BuilderFactory<ChartStyle, ChartStyle.Builder, Chart> {

        @Override
        public Builder builder() {
            return new Builder();
        }
    }

    /**
     * Two kinds of setters exist here: plain setters store their value at once through
     * getBuiltInstance, while the add methods only append to a local list that initialize later
     * copies out as an array.
     */
    public static class Builder
        extends AbstractStyle.Builder<ChartStyle, ChartStyle.Builder, Chart> {

        /**
         * Stays null until the first addPlotColor call; null means PLOT_COLORS is left unset,
         * which is different from setting an empty array.
         */
        private ArrayList<Color> mPlotColors;
        /**
         * Follows the same lazy null rule as mPlotColors, but for PLOT_MARKER_TYPES.
         */
        private ArrayList<PlotMarkerType> mPlotMarkerTypes;

        @Override
        protected ChartStyle createInstance() {
            return new ChartStyle();
        }

        @Override
        protected void initialize(ChartStyle builtInstance) {
            // The base initialization runs first, and only after it are the buffered plot lists
            // written as array properties.
            super.initialize(builtInstance);

            // Skipped when addPlotColor was never called, so the property keeps whatever it held
            // before. Example: addPlotColor(a) then addPlotColor(b) gives a Color[] of length 2 in
            // order {a, b}.
            if (null != this.mPlotColors) {
                // A Color[] sized to the list is passed so toArray returns the exact array type
                // that getPlotColors reads back, not Object[]; the list itself is not stored.
                builtInstance.setProperty(ChartProperties.PLOT_COLORS, this.mPlotColors.toArray(new Color[this.mPlotColors.size()]));
            }
            if (null != this.mPlotMarkerTypes) {
                // Same array conversion as for plot colors, with order and duplicates kept.
                builtInstance.setProperty(ChartProperties.PLOT_MARKER_TYPES, this.mPlotMarkerTypes.toArray(new PlotMarkerType[this.mPlotMarkerTypes.size()]));
            }
        }

        /**
         * Like every setter below, it returns this so calls can be chained, and a later call with
         * the same key replaces the earlier value in the built instance.
         */
        public Builder setAdditionalCssClasses(String value) {
            this.getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
            return this;
        }

        public Builder setTitleVisible(Boolean value) {
            this.getBuiltInstance().setProperty(ChartProperties.TITLE_VISIBLE, value);
            return this;
        }

        public Builder setDefaultFontSize(FontSize value) {
            this.getBuiltInstance().setProperty(ChartProperties.DEFAULT_FONT_SIZE, value);
            return this;
        }

        public Builder setDefaultFontFamily(FontFamily value) {
            this.getBuiltInstance().setProperty(ChartProperties.DEFAULT_FONT_FAMILY, value);
            return this;
        }

        public Builder setDefaultFontStyle(FontStyleValue value) {
            this.getBuiltInstance().setProperty(ChartProperties.DEFAULT_FONT_STYLE, value);
            return this;
        }

        public Builder setDefaultTextColor(Color value) {
            this.getBuiltInstance().setProperty(ChartProperties.DEFAULT_TEXT_COLOR, value);
            return this;
        }

        public Builder setBackgroundColor(Color value) {
            this.getBuiltInstance().setProperty(ChartProperties.BACKGROUND_COLOR, value);
            return this;
        }

        public Builder setGridColor(Color value) {
            this.getBuiltInstance().setProperty(ChartProperties.GRID_COLOR, value);
            return this;
        }

        public Builder setPlotBorderColor(Color value) {
            this.getBuiltInstance().setProperty(ChartProperties.PLOT_BORDER_COLOR, value);
            return this;
        }

        public Builder setTitleFontSize(FontSize value) {
            this.getBuiltInstance().setProperty(ChartProperties.TITLE_FONT_SIZE, value);
            return this;
        }

        public Builder setTitleFontFamily(FontFamily value) {
            this.getBuiltInstance().setProperty(ChartProperties.TITLE_FONT_FAMILY, value);
            return this;
        }

        public Builder setTitleFontStyle(FontStyleValue value) {
            this.getBuiltInstance().setProperty(ChartProperties.TITLE_FONT_STYLE, value);
            return this;
        }

        public Builder setTitleColor(Color value) {
            this.getBuiltInstance().setProperty(ChartProperties.TITLE_COLOR, value);
            return this;
        }

        /**
         * Creates the list on first use and appends without checking, so duplicates and null
         * entries are kept and end up in the final array.
         */
        public Builder addPlotColor(Color value) {
            if (null == this.mPlotColors) {
                this.mPlotColors = new ArrayList<>();
            }
            this.mPlotColors.add(value);
            return this;
        }

        /**
         * Has the same lazy creation and append-only rule as addPlotColor, so the marker order
         * follows the call order.
         */
        public Builder addPlotMarkerType(PlotMarkerType value) {
            if (null == this.mPlotMarkerTypes) {
                this.mPlotMarkerTypes = new ArrayList<>();
            }
            this.mPlotMarkerTypes.add(value);
            return this;
        }

        public Builder setLegendPosition(LegendPosition value) {
            this.getBuiltInstance().setProperty(ChartProperties.LEGEND_POSITION, value);
            return this;
        }

        public Builder setLegendFontSize(FontSize value) {
            this.getBuiltInstance().setProperty(ChartProperties.LEGEND_FONT_SIZE, value);
            return this;
        }

        public Builder setLegendFontFamily(FontFamily value) {
            this.getBuiltInstance().setProperty(ChartProperties.LEGEND_FONT_FAMILY, value);
            return this;
        }

        public Builder setLegendFontStyle(FontStyleValue value) {
            this.getBuiltInstance().setProperty(ChartProperties.LEGEND_FONT_STYLE, value);
            return this;
        }

        public Builder setLegendTextColor(Color value) {
            this.getBuiltInstance().setProperty(ChartProperties.LEGEND_TEXT_COLOR, value);
            return this;
        }

        public Builder setLegendBackgroundColor(Color value) {
            this.getBuiltInstance().setProperty(ChartProperties.LEGEND_BACKGROUND_COLOR, value);
            return this;
        }

        public Builder setLegendBorderColor(Color value) {
            this.getBuiltInstance().setProperty(ChartProperties.LEGEND_BORDER_COLOR, value);
            return this;
        }

        public Builder setAxisLabelVisible(Boolean value) {
            this.getBuiltInstance().setProperty(ChartProperties.AXIS_LABEL_VISIBLE, value);
            return this;
        }

        public Builder setAxisLabelFontSize(FontSize value) {
            this.getBuiltInstance().setProperty(ChartProperties.AXIS_LABEL_FONT_SIZE, value);
            return this;
        }

        public Builder setAxisLabelFontFamily(FontFamily value) {
            this.getBuiltInstance().setProperty(ChartProperties.AXIS_LABEL_FONT_FAMILY, value);
            return this;
        }

        public Builder setAxisLabelFontStyle(FontStyleValue value) {
            this.getBuiltInstance().setProperty(ChartProperties.AXIS_LABEL_FONT_STYLE, value);
            return this;
        }

        public Builder setAxisLabelTextColor(Color value) {
            this.getBuiltInstance().setProperty(ChartProperties.AXIS_LABEL_TEXT_COLOR, value);
            return this;
        }

        public Builder setAxisTickMarksVisible(Boolean value) {
            this.getBuiltInstance().setProperty(ChartProperties.AXIS_TICK_MARKS_VISIBLE, value);
            return this;
        }

        public Builder setAxisTicksFontSize(FontSize value) {
            this.getBuiltInstance().setProperty(ChartProperties.AXIS_TICKS_FONT_SIZE, value);
            return this;
        }

        public Builder setAxisTicksFontFamily(FontFamily value) {
            this.getBuiltInstance().setProperty(ChartProperties.AXIS_TICKS_FONT_FAMILY, value);
            return this;
        }

        public Builder setAxisTicksFontStyle(FontStyleValue value) {
            this.getBuiltInstance().setProperty(ChartProperties.AXIS_TICKS_FONT_STYLE, value);
            return this;
        }

        public Builder setAxisTicksTextColor(Color value) {
            this.getBuiltInstance().setProperty(ChartProperties.AXIS_TICKS_TEXT_COLOR, value);
            return this;
        }

        /**
         * The Integer is stored as given, with no range check or normalization here.
         */
        public Builder setAxisXTicksRotation(Integer value) {
            this.getBuiltInstance().setProperty(ChartProperties.AXIS_XTICKS_ROTATION, value);
            return this;
        }

        public Builder setAxisLineColor(Color value) {
            this.getBuiltInstance().setProperty(ChartProperties.AXIS_LINE_COLOR, value);
            return this;
        }

        /**
         * Takes a single Axis value that is stored under AXIS_SHOW_ALL_VALUES without any check.
         */
        public Builder setAxisShowAllValues(Axis value) {
            this.getBuiltInstance().setProperty(ChartProperties.AXIS_SHOW_ALL_VALUES, value);
            return this;
        }

        /**
         * Stored as given, with no bounds check on the thickness value.
         */
        public Builder setDonutThickness(Integer value) {
            this.getBuiltInstance().setProperty(ChartProperties.DONUT_THICKNESS, value);
            return this;
        }
    }

    /**
     * Holds the ids of the two property groups this style answers to, as plain interface simple
     * names. It is filled only in the static block below and not changed anywhere in this class.
     */
    private static final Set<String> PROPERTY_GROUPS = new HashSet<>();

    static {
        PROPERTY_GROUPS.add("CommonPropertyGroup");
        PROPERTY_GROUPS.add("ChartPropertyGroup");
    }

    /**
     * Static form of isPropertyGroupSupported, giving the same answer without an instance. The
     * lookup is an exact, case-sensitive match: "ChartPropertyGroup" gives true and
     * "chartPropertyGroup" gives false; HashSet.contains(null) gives false.
     */
    public static boolean supportsPropertyGroup(String propertyGroupId) {
        return PROPERTY_GROUPS.contains(propertyGroupId);
    }

    @Override
    public boolean isPropertyGroupSupported(String propertyGroupId) {
        return PROPERTY_GROUPS.contains(propertyGroupId);
    }

    /**
     * An instanceof test, so it returns false for null and true for any subclass of Chart.
     */
    @Override
    public <T extends ContentElement> boolean isFor(T contentElement) {
        return contentElement instanceof Chart;
    }

    /**
     * A single shared factory; it holds no state, so sharing it is harmless because each builder()
     * call makes a new Builder.
     */
    public static final BuilderFactory FACTORY = new BuilderFactory();

    /**
     * Like every getter below, it reads the same key its Builder setter writes, so a getter and
     * its setter must keep using the same constant for values to round-trip.
     */
    @Override
    public String getAdditionalCssClasses() {
        return this.getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES);
    }

    @Override
    public Boolean getTitleVisible() {
        return this.getProperty(ChartProperties.TITLE_VISIBLE);
    }

    @Override
    public FontSize getDefaultFontSize() {
        return this.getProperty(ChartProperties.DEFAULT_FONT_SIZE);
    }

    @Override
    public FontFamily getDefaultFontFamily() {
        return this.getProperty(ChartProperties.DEFAULT_FONT_FAMILY);
    }

    @Override
    public FontStyleValue getDefaultFontStyle() {
        return this.getProperty(ChartProperties.DEFAULT_FONT_STYLE);
    }

    @Override
    public Color getDefaultTextColor() {
        return this.getProperty(ChartProperties.DEFAULT_TEXT_COLOR);
    }

    @Override
    public Color getBackgroundColor() {
        return this.getProperty(ChartProperties.BACKGROUND_COLOR);
    }

    @Override
    public Color getGridColor() {
        return this.getProperty(ChartProperties.GRID_COLOR);
    }

    @Override
    public Color getPlotBorderColor() {
        return this.getProperty(ChartProperties.PLOT_BORDER_COLOR);
    }

    @Override
    public FontSize getTitleFontSize() {
        return this.getProperty(ChartProperties.TITLE_FONT_SIZE);
    }

    @Override
    public FontFamily getTitleFontFamily() {
        return this.getProperty(ChartProperties.TITLE_FONT_FAMILY);
    }

    @Override
    public FontStyleValue getTitleFontStyle() {
        return this.getProperty(ChartProperties.TITLE_FONT_STYLE);
    }

    @Override
    public Color getTitleColor() {
        return this.getProperty(ChartProperties.TITLE_COLOR);
    }

    /**
     * Returns the array stored by initialize from the buffered addPlotColor calls, or whatever
     * getProperty yields when no color was ever added.
     */
    @Override
    public Color[] getPlotColors() {
        return this.getProperty(ChartProperties.PLOT_COLORS);
    }

    /**
     * Counterpart of getPlotColors for the marker types collected through addPlotMarkerType.
     */
    @Override
    public PlotMarkerType[] getPlotMarkerTypes() {
        return this.getProperty(ChartProperties.PLOT_MARKER_TYPES);
    }

    @Override
    public LegendPosition getLegendPosition() {
        return this.getProperty(ChartProperties.LEGEND_POSITION);
    }

    @Override
    public FontSize getLegendFontSize() {
        return this.getProperty(ChartProperties.LEGEND_FONT_SIZE);
    }

    @Override
    public FontFamily getLegendFontFamily() {
        return this.getProperty(ChartProperties.LEGEND_FONT_FAMILY);
    }

    @Override
    public FontStyleValue getLegendFontStyle() {
        return this.getProperty(ChartProperties.LEGEND_FONT_STYLE);
    }

    @Override
    public Color getLegendTextColor() {
        return this.getProperty(ChartProperties.LEGEND_TEXT_COLOR);
    }

    @Override
    public Color getLegendBackgroundColor() {
        return this.getProperty(ChartProperties.LEGEND_BACKGROUND_COLOR);
    }

    @Override
    public Color getLegendBorderColor() {
        return this.getProperty(ChartProperties.LEGEND_BORDER_COLOR);
    }

    @Override
    public Boolean getAxisLabelVisible() {
        return this.getProperty(ChartProperties.AXIS_LABEL_VISIBLE);
    }

    @Override
    public FontSize getAxisLabelFontSize() {
        return this.getProperty(ChartProperties.AXIS_LABEL_FONT_SIZE);
    }

    @Override
    public FontFamily getAxisLabelFontFamily() {
        return this.getProperty(ChartProperties.AXIS_LABEL_FONT_FAMILY);
    }

    @Override
    public FontStyleValue getAxisLabelFontStyle() {
        return this.getProperty(ChartProperties.AXIS_LABEL_FONT_STYLE);
    }

    @Override
    public Color getAxisLabelTextColor() {
        return this.getProperty(ChartProperties.AXIS_LABEL_TEXT_COLOR);
    }

    @Override
    public Boolean getAxisTickMarksVisible() {
        return this.getProperty(ChartProperties.AXIS_TICK_MARKS_VISIBLE);
    }

    @Override
    public FontSize getAxisTicksFontSize() {
        return this.getProperty(ChartProperties.AXIS_TICKS_FONT_SIZE);
    }

    @Override
    public FontFamily getAxisTicksFontFamily() {
        return this.getProperty(ChartProperties.AXIS_TICKS_FONT_FAMILY);
    }

    @Override
    public FontStyleValue getAxisTicksFontStyle() {
        return this.getProperty(ChartProperties.AXIS_TICKS_FONT_STYLE);
    }

    @Override
    public Color getAxisTicksTextColor() {
        return this.getProperty(ChartProperties.AXIS_TICKS_TEXT_COLOR);
    }

    @Override
    public Integer getAxisXTicksRotation() {
        return this.getProperty(ChartProperties.AXIS_XTICKS_ROTATION);
    }

    @Override
    public Color getAxisLineColor() {
        return this.getProperty(ChartProperties.AXIS_LINE_COLOR);
    }

    @Override
    public Axis getAxisShowAllValues() {
        return this.getProperty(ChartProperties.AXIS_SHOW_ALL_VALUES);
    }

    @Override
    public Integer getDonutThickness() {
        return this.getProperty(ChartProperties.DONUT_THICKNESS);
    }

    /**
     * Override of the AbstractStyle hook on the style itself; it always produces a new, empty
     * ChartStyle.
     */
    @Override
    protected ChartStyle createInstance() {
        return new ChartStyle();
    }

    /**
     * Private, so instances come only from builder(), FACTORY.builder() or the two createInstance
     * methods.
     */
    private ChartStyle() {
    }

    /**
     * Does the same as FACTORY.builder(): it returns a new Builder each call.
     */
    public static ChartStyle.Builder builder() {
        return new Builder();
    }
}
