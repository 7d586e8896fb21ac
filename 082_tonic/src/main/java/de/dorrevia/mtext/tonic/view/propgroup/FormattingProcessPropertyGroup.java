package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.view.proptypes.ColumnsWidths;

import java.util.Stack;

/**
 * {@link PropertyGroup} for all properties which store data that are used during the formatting process.
 */
public interface FormattingProcessPropertyGroup extends PropertyGroup {
    /**
     * Returns whether this DOM style is inside a container which reformats from a specified part.
     */
    Boolean isSkipReformatDimensions();

    /**
     * @return actions for this dom style, must be handled in included sub styles
     */
    Stack getAlternativeActions();

    /**
     * @return whether the formatting of this style was broken (elements from this style were not completely placed)
     */
    Boolean isBrokenElement();

    /**
     * @return widths of table columns
     */
    ColumnsWidths getColumnsWidths();

    /**
     * @return whether new style is explicit set for next content
     */
    Boolean isDomStyleBreak();

    /**
     * @return whether this style contains last footer in last page
     */
    Boolean isLastFooter();

    /**
     * @return whether this style contains first header in first page
     */
    Boolean isFirstHeader();

    /**
     * @return whether this style is inside a layout table
     */
    Boolean isLayoutTable();

    /**
     * @return whether partial formatting containers are broken
     */
    Boolean isPartialFormattingContainerBreak();
}
