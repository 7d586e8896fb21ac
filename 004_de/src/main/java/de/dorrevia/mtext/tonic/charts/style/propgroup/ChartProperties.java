/*
 * Declares the chart style property group as a table of constants, each a Property typed by its
 * value class and by ChartPropertyGroup. Each entry is built from the group ID, a dotted key, the
 * value class, a default value, a short name, an optional converter and a trailing number. Base
 * settings carry concrete defaults: default font, text, background, grid and border colours,
 * legend position, visibility flags and donut thickness. Most title, legend and axis entries
 * default to null. Java initialises the constants in declaration order, and ALL gathers them at
 * the end.
 */
package de.dorrevia.mtext.tonic.charts.style.propgroup;

import de.dorrevia.mtext.tonic.charts.serialize.impl.LegendPositionConverter;
import de.dorrevia.mtext.tonic.charts.style.proptypes.Axis;
import de.dorrevia.mtext.tonic.charts.style.proptypes.AxisConverter;
import de.dorrevia.mtext.tonic.charts.style.proptypes.LegendPosition;
import de.dorrevia.mtext.tonic.charts.style.proptypes.PlotMarkerType;
import de.dorrevia.mtext.tonic.charts.style.proptypes.PlotMarkerTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlphaColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSizeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.serialize.Converter;

/**
 * Holds only constants, which Java makes public static final, so they are reached as
 * ChartProperties.X or inherited by any implementing type.
 */
public interface ChartProperties {

    /**
     * Every Property below takes this as its first argument, so changing it moves all thirty-five
     * entries to another group id; the dotted keys carry their own "Chart." prefix independently
     * of it.
     */
    String ID = "ChartPropertyGroup";

    /**
     * Each entry follows one pattern: the key is "Chart." plus the constant name, and the short
     * name is that name in camel case, e.g. TITLE_VISIBLE gives "Chart.TITLE_VISIBLE" and
     * "TitleVisible". The trailing numbers rise by one per entry, from 213 here to 247 for
     * DONUT_THICKNESS, with each value used once. Boolean flags pass null as converter.
     */
    Property<Boolean, ChartPropertyGroup> TITLE_VISIBLE = new Property<Boolean, ChartPropertyGroup>(ID, "Chart.TITLE_VISIBLE",
            Boolean.class, Boolean.TRUE, "TitleVisible", null, 213);

     /**
      * The default size object is built from 12000; the fully qualified class name denotes the
      * same FontSize type that is imported, so either spelling works.
      */
     Property<FontSize, ChartPropertyGroup> DEFAULT_FONT_SIZE = new Property<FontSize, ChartPropertyGroup>(ID, "Chart.DEFAULT_FONT_SIZE",
            de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize.class, new FontSize(12000), "DefaultFontSize",
            new FontSizeConverter(), 214);

    /**
     * Defaults to the family named "SANS"; like every FontFamily entry here it passes null as
     * converter.
     */
    Property<FontFamily, ChartPropertyGroup> DEFAULT_FONT_FAMILY = new Property<FontFamily, ChartPropertyGroup>(ID, "Chart.DEFAULT_FONT_FAMILY",
            de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily.class, new FontFamily("SANS"), "DefaultFontFamily",
            null, 215);

    /**
     * The default style is built from 0; every FontStyleValue entry in the group uses a
     * FontStyleConverter.
     */
    Property<FontStyleValue, ChartPropertyGroup> DEFAULT_FONT_STYLE = new Property<FontStyleValue, ChartPropertyGroup>(ID, "Chart.DEFAULT_FONT_STYLE",
            de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue.class, new FontStyleValue(0), "DefaultFontStyle",
            new FontStyleConverter(), 216);

    /**
     * Default has all three colour channels at 0 and alpha 255.
     */
    Property<Color, ChartPropertyGroup> DEFAULT_TEXT_COLOR = new Property<Color, ChartPropertyGroup>(ID, "Chart.DEFAULT_TEXT_COLOR",
            Color.class, Color.fromRGBA(0, 0, 0, 255), "DefaultTextColor",
            new ColorConverter(), 217);

    /**
     * Grey default with each channel at 230 and alpha 255.
     */
    Property<Color, ChartPropertyGroup> BACKGROUND_COLOR = new Property<Color, ChartPropertyGroup>(ID, "Chart.BACKGROUND_COLOR",
            Color.class, Color.fromRGBA(230, 230, 230, 255), "BackgroundColor",
            new ColorConverter(), 218);

    /**
     * Grid and plot border share the default 210,210,210, a little lower than the 230 background;
     * each builds its own Color, so changing one default leaves the other as it is.
     */
    Property<Color, ChartPropertyGroup> GRID_COLOR = new Property<Color, ChartPropertyGroup>(ID, "Chart.GRID_COLOR",
            Color.class, Color.fromRGBA(210, 210, 210, 255), "GridColor",
            new ColorConverter(), 219);

    /**
     * Same channel values as GRID_COLOR but a separate entry with its own key and number 220.
     */
    Property<Color, ChartPropertyGroup> PLOT_BORDER_COLOR = new Property<Color, ChartPropertyGroup>(ID, "Chart.PLOT_BORDER_COLOR",
            Color.class, Color.fromRGBA(210, 210, 210, 255), "PlotBorderColor",
            new ColorConverter(), 220);

    // null: based on DEFAULT_XXX or undefined
    Property<FontSize, ChartPropertyGroup> TITLE_FONT_SIZE = new Property<FontSize, ChartPropertyGroup>(ID, "Chart.TITLE_FONT_SIZE",
            de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize.class, null, "TitleFontSize", new FontSizeConverter(), 221);

    // null: based on DEFAULT_XXX or undefined
    Property<FontFamily, ChartPropertyGroup> TITLE_FONT_FAMILY = new Property<FontFamily, ChartPropertyGroup>(ID, "Chart.TITLE_FONT_FAMILY",
            de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily.class, null, "TitleFontFamily", null, 222);

    // null: based on DEFAULT_XXX or undefined
    Property<FontStyleValue, ChartPropertyGroup> TITLE_FONT_STYLE = new Property<FontStyleValue, ChartPropertyGroup>(ID, "Chart.TITLE_FONT_STYLE",
            de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue.class, null, "TitleFontStyle",
            new FontStyleConverter(), 223);

    // null: based on DEFAULT_XXX or undefined
    Property<Color, ChartPropertyGroup> TITLE_COLOR = new Property<Color, ChartPropertyGroup>(ID, "Chart.TITLE_COLOR",
	    Color.class, null, "TitleColor",
	    new ColorConverter(), 224);

    /**
     * Unlike the list-valued PLOT_MARKER_TYPES, plot colours default to an empty array, so a
     * reader of the default gets a length-zero array rather than null. The raw Converter cast
     * drops generic checking, so AlphaColorConverter can be passed for a Color[] property. This is
     * the only entry here that uses AlphaColorConverter instead of ColorConverter.
     */
    Property<Color[], ChartPropertyGroup> PLOT_COLORS = new Property<Color[], ChartPropertyGroup>(ID, "Chart.PLOT_COLORS",
            Color[].class, new Color[]{}, "PlotColors", (Converter) new AlphaColorConverter(), 225);

    // null: based on DEFAULT_XXX or undefined
    Property<PlotMarkerType[], ChartPropertyGroup> PLOT_MARKER_TYPES = new Property<PlotMarkerType[], ChartPropertyGroup>(ID, "Chart.PLOT_MARKER_TYPES",
            PlotMarkerType[].class, null, "PlotMarkerTypes", (Converter) new PlotMarkerTypeConverter(), 226);

    /**
     * Default is LegendPosition.OUTSIDE_RIGHT; its converter is imported from the charts
     * serialize.impl package, while the Axis and marker converters come from proptypes.
     */
    Property<LegendPosition, ChartPropertyGroup> LEGEND_POSITION = new Property<LegendPosition, ChartPropertyGroup>(ID, "Chart.LEGEND_POSITION",
        de.dorrevia.mtext.tonic.charts.style.proptypes.LegendPosition.class, LegendPosition.OUTSIDE_RIGHT, "LegendPosition",
        new LegendPositionConverter(), 227);

    // null: based on DEFAULT_XXX or undefined
    Property<FontSize, ChartPropertyGroup> LEGEND_FONT_SIZE = new Property<FontSize, ChartPropertyGroup>(ID, "Chart.LEGEND_FONT_SIZE",
            de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize.class, null, "LegendFontSize", new FontSizeConverter(), 228);

    // null: based on DEFAULT_XXX or undefined
    Property<FontFamily, ChartPropertyGroup> LEGEND_FONT_FAMILY = new Property<FontFamily, ChartPropertyGroup>(ID, "Chart.LEGEND_FONT_FAMILY",
            de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily.class, null, "LegendFontFamily", null, 229);

    // null: based on DEFAULT_XXX or undefined
    Property<FontStyleValue, ChartPropertyGroup> LEGEND_FONT_STYLE = new Property<FontStyleValue, ChartPropertyGroup>(ID, "Chart.LEGEND_FONT_STYLE",
            de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue.class, null, "LegendFontStyle",
            new FontStyleConverter(), 230);

    // null: based on DEFAULT_XXX or undefined
    Property<Color, ChartPropertyGroup> LEGEND_TEXT_COLOR = new Property<Color, ChartPropertyGroup>(ID, "Chart.LEGEND_TEXT_COLOR",
            Color.class, null, "LegendTextColor",
            new ColorConverter(), 231);

    // null: based on BACKGROUND_COLOR
    Property<Color, ChartPropertyGroup> LEGEND_BACKGROUND_COLOR = new Property<Color, ChartPropertyGroup>(ID, "Chart.LEGEND_BACKGROUND_COLOR",
            Color.class, null, "LegendBackgroundColor",
            new ColorConverter(), 232);

    // null: based on BACKGROUND_COLOR
    Property<Color, ChartPropertyGroup> LEGEND_BORDER_COLOR = new Property<Color, ChartPropertyGroup>(ID, "Chart.LEGEND_BORDER_COLOR",
            Color.class, null, "LegendBorderColor",
            new ColorConverter(), 233);

    /**
     * Axis labels and axis tick marks each get a Boolean flag defaulting to TRUE, followed by
     * their font size, family, style and colour entries; like TITLE_VISIBLE, the flags pass null
     * as converter.
     */
    Property<Boolean, ChartPropertyGroup> AXIS_LABEL_VISIBLE = new Property<Boolean, ChartPropertyGroup>(ID, "Chart.AXIS_LABEL_VISIBLE",
            Boolean.class, Boolean.TRUE, "AxisLabelVisible", null, 234);

    // null: based on DEFAULT_XXX or undefined
    Property<FontSize, ChartPropertyGroup> AXIS_LABEL_FONT_SIZE = new Property<FontSize, ChartPropertyGroup>(ID, "Chart.AXIS_LABEL_FONT_SIZE",
            FontSize.class, null, "AxisLabelFontSize", new FontSizeConverter(), 235);

    // null: based on DEFAULT_XXX or undefined
    Property<FontFamily, ChartPropertyGroup> AXIS_LABEL_FONT_FAMILY = new Property<FontFamily, ChartPropertyGroup>(ID, "Chart.AXIS_LABEL_FONT_FAMILY",
            FontFamily.class, null, "AxisLabelFontFamily", null, 236);

    // null: based on DEFAULT_XXX or undefined
    Property<FontStyleValue, ChartPropertyGroup> AXIS_LABEL_FONT_STYLE = new Property<FontStyleValue, ChartPropertyGroup>(ID, "Chart.AXIS_LABEL_FONT_STYLE",
            FontStyleValue.class, null, "AxisLabelFontStyle",
            new FontStyleConverter(), 237);

    // null: based on DEFAULT_XXX or undefined
    Property<Color, ChartPropertyGroup> AXIS_LABEL_TEXT_COLOR = new Property<Color, ChartPropertyGroup>(ID, "Chart.AXIS_LABEL_TEXT_COLOR",
            Color.class, null, "AxisLabelTextColor",
            new ColorConverter(), 238);

    /**
     * The key and short name say TICK_MARKS and TickMarks, while the entries below say TICKS and
     * Ticks, so a lookup by key or short name has to use each spelling exactly.
     */
    Property<Boolean, ChartPropertyGroup> AXIS_TICK_MARKS_VISIBLE = new Property<Boolean, ChartPropertyGroup>(ID, "Chart.AXIS_TICK_MARKS_VISIBLE",
            Boolean.class, Boolean.TRUE, "AxisTickMarksVisible", null, 239);

    // null: based on DEFAULT_XXX or undefined
    Property<FontSize, ChartPropertyGroup> AXIS_TICKS_FONT_SIZE = new Property<FontSize, ChartPropertyGroup>(ID, "Chart.AXIS_TICKS_FONT_SIZE",
            FontSize.class, null, "AxisTicksFontSize", new FontSizeConverter(), 240);

    // null: based on DEFAULT_XXX or undefined
    Property<FontFamily, ChartPropertyGroup> AXIS_TICKS_FONT_FAMILY = new Property<FontFamily, ChartPropertyGroup>(ID, "Chart.AXIS_TICKS_FONT_FAMILY",
            FontFamily.class, null, "AxisTicksFontFamily", null, 241);

    // null: based on DEFAULT_XXX or undefined
    Property<FontStyleValue, ChartPropertyGroup> AXIS_TICKS_FONT_STYLE = new Property<FontStyleValue, ChartPropertyGroup>(ID, "Chart.AXIS_TICKS_FONT_STYLE",
            FontStyleValue.class, null, "AxisTicksFontStyle",
            new FontStyleConverter(), 242);

    // null: based on DEFAULT_XXX or undefined
    Property<Color, ChartPropertyGroup> AXIS_TICKS_TEXT_COLOR = new Property<Color, ChartPropertyGroup>(ID, "Chart.AXIS_TICKS_TEXT_COLOR",
            Color.class, null, "AxisTicksTextColor",
            new ColorConverter(), 243);

    /**
     * Integer with a null default and no converter, and without a comment naming a fallback; only
     * the X ticks have a rotation entry.
     */
    Property<Integer, ChartPropertyGroup> AXIS_XTICKS_ROTATION = new Property<Integer, ChartPropertyGroup>(ID, "Chart.AXIS_XTICKS_ROTATION",
        Integer.class, null, "AxisXTicksRotation", null, 244);

    /**
     * Null default with a ColorConverter; unlike the neighbouring null entries, no fallback is
     * stated for it.
     */
    Property<Color, ChartPropertyGroup> AXIS_LINE_COLOR = new Property<Color, ChartPropertyGroup>(ID, "Chart.AXIS_LINE_COLOR",
            Color.class, null, "AxisLineColor",
            new ColorConverter(), 245);

    /**
     * Its value is an Axis rather than a Boolean, defaulting to Axis.X and converted by
     * AxisConverter.
     */
    Property<Axis, ChartPropertyGroup> AXIS_SHOW_ALL_VALUES = new Property<Axis, ChartPropertyGroup>(ID, "Chart.AXIS_SHOW_ALL_VALUES",
            Axis.class, Axis.X, "AxisShowAllValues", new AxisConverter(), 246);

    /**
     * The group's only non-null Integer default, written as the int literal 33, which autoboxes to
     * Integer; no converter is passed.
     */
    Property<Integer, ChartPropertyGroup> DONUT_THICKNESS = new Property<Integer, ChartPropertyGroup>(ID, "Chart.DONUT_THICKNESS",
        Integer.class, 33, "DonutThickness", null, 247);

    /**
     * Must stay after every constant it lists, because interface fields initialise in textual
     * order and a forward reference by simple name in an initializer does not compile. It holds
     * all 35 properties in declaration order, so their trailing numbers run from 213 to 247 in
     * sequence. A new property is left out unless it is appended here. The raw Property[] is
     * needed because Java forbids creating arrays of a parameterised type.
     */
    Property[] ALL = new Property[] {TITLE_VISIBLE, DEFAULT_FONT_SIZE, DEFAULT_FONT_FAMILY, DEFAULT_FONT_STYLE,
        DEFAULT_TEXT_COLOR, BACKGROUND_COLOR, GRID_COLOR, PLOT_BORDER_COLOR,
        TITLE_FONT_SIZE, TITLE_FONT_FAMILY, TITLE_FONT_STYLE, TITLE_COLOR, PLOT_COLORS, PLOT_MARKER_TYPES, LEGEND_POSITION,
        LEGEND_FONT_SIZE, LEGEND_FONT_FAMILY, LEGEND_FONT_STYLE, LEGEND_TEXT_COLOR, LEGEND_BACKGROUND_COLOR, LEGEND_BORDER_COLOR,
        AXIS_LABEL_VISIBLE, AXIS_LABEL_FONT_SIZE, AXIS_LABEL_FONT_FAMILY, AXIS_LABEL_FONT_STYLE, AXIS_LABEL_TEXT_COLOR,
        AXIS_TICK_MARKS_VISIBLE, AXIS_TICKS_FONT_SIZE, AXIS_TICKS_FONT_FAMILY, AXIS_TICKS_FONT_STYLE, AXIS_TICKS_TEXT_COLOR,
        AXIS_XTICKS_ROTATION, AXIS_LINE_COLOR, AXIS_SHOW_ALL_VALUES, DONUT_THICKNESS};
}
