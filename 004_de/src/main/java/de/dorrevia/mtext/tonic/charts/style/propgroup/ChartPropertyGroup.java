/*
 * Declares the read-only style settings a chart needs on top of the general property group: font
 * size, family, style and color for default text, title, legend, axis labels and axis ticks, plus
 * background, grid, border, series colors, markers, legend position, tick rotation and donut
 * thickness. Only getters are declared, so storing and resolving values is left to implementers.
 */
package de.dorrevia.mtext.tonic.charts.style.propgroup;

import de.dorrevia.mtext.tonic.charts.style.proptypes.Axis;
import de.dorrevia.mtext.tonic.charts.style.proptypes.LegendPosition;
import de.dorrevia.mtext.tonic.charts.style.proptypes.PlotMarkerType;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;

public interface ChartPropertyGroup extends PropertyGroup
{
    /**
     * Boolean rather than boolean, so the language lets an implementation return null here;
     * callers that unbox it must allow for that.
     */
    Boolean getTitleVisible();
    
    FontSize getDefaultFontSize();
    
    FontFamily getDefaultFontFamily();
    
    FontStyleValue getDefaultFontStyle();
    
    Color getDefaultTextColor();
    
    Color getBackgroundColor();
    
    Color getGridColor();

    Color getPlotBorderColor();

    FontSize getTitleFontSize();
    
    FontFamily getTitleFontFamily();
    
    FontStyleValue getTitleFontStyle();
    
    Color getTitleColor();
    
    /**
     * Returns an array where the other color getters return a single Color.
     */
    Color[] getPlotColors();
    
    PlotMarkerType[] getPlotMarkerTypes();
    
    LegendPosition getLegendPosition();
    
    FontSize getLegendFontSize();
    
    FontFamily getLegendFontFamily();
    
    FontStyleValue getLegendFontStyle();
    
    Color getLegendTextColor();
    
    Color getLegendBackgroundColor();
    
    Color getLegendBorderColor();
    
    Boolean getAxisLabelVisible();
    
    FontSize getAxisLabelFontSize();
    
    FontFamily getAxisLabelFontFamily();
    
    FontStyleValue getAxisLabelFontStyle();
    
    Color getAxisLabelTextColor();
    
    Boolean getAxisTickMarksVisible();
    
    FontSize getAxisTicksFontSize();
    
    FontFamily getAxisTicksFontFamily();
    
    FontStyleValue getAxisTicksFontStyle();
    
    Color getAxisTicksTextColor();
    
    /**
     * Only the X axis has a rotation getter.
     */
    Integer getAxisXTicksRotation();
    
    Color getAxisLineColor();

    /**
     * Returns an Axis value rather than a Boolean, unlike the other flag-like settings.
     */
    Axis getAxisShowAllValues();

    Integer getDonutThickness();
}
