/*
 * Declares nine property keys for FormattingProcessPropertyGroup that hold formatting-process
 * state. Seven are Boolean flags: skipping reformat of dimensions, broken element, DOM style
 * break, last footer, first header, layout table and partial container break. The other two are a
 * Stack of alternative actions and a ColumnsWidths value. All nine follow the argument pattern of
 * the other property files, with a null fourth argument and no converter. ALL lists them in
 * declaration order.
 */
package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.view.proptypes.ColumnsWidths;

import java.util.Stack;

public interface FormattingProcessProperties {

    /**
     * The trailing integers here run from 157 to 165, directly after the 138 to 156 used in
     * FormatterStyleProperties.
     */
    String ID = "FormattingProcessPropertyGroup";
    Property<Boolean, FormattingProcessPropertyGroup> SKIP_REFORMAT_DIMENSIONS = new Property<Boolean, FormattingProcessPropertyGroup>(ID, "FormattingProcess.SKIP_REFORMAT_DIMENSIONS", Boolean.class, null, "SkipReformatDimensions", null, 157);
    /**
     * The value class is the raw java.util.Stack, so the type of pushed elements is never checked
     * and readers must cast each element they take off.
     */
    Property<Stack, FormattingProcessPropertyGroup> ALTERNATIVE_ACTIONS = new Property<Stack, FormattingProcessPropertyGroup>(ID, "FormattingProcess.ALTERNATIVE_ACTIONS", Stack.class, null, "AlternativeActions", /* no converter */null, 158);
    Property<Boolean, FormattingProcessPropertyGroup> BROKEN_ELEMENT = new Property<Boolean, FormattingProcessPropertyGroup>(ID, "FormattingProcess.BROKEN_ELEMENT", Boolean.class, null, "BrokenElement", null, 159);
    Property<ColumnsWidths, FormattingProcessPropertyGroup> COLUMNS_WIDTHS = new Property<ColumnsWidths, FormattingProcessPropertyGroup>(ID, "FormattingProcess.COLUMNS_WIDTHS", ColumnsWidths.class, null, "ColumnsWidths", null, 160);
    Property<Boolean, FormattingProcessPropertyGroup> DOM_STYLE_BREAK = new Property<Boolean, FormattingProcessPropertyGroup>(ID, "FormattingProcess.DOM_STYLE_BREAK", Boolean.class, null, "DomStyleBreak", null, 161);
    Property<Boolean, FormattingProcessPropertyGroup> LAST_FOOTER = new Property<Boolean, FormattingProcessPropertyGroup>(ID, "FormattingProcess.LAST_FOOTER", Boolean.class, null, "LastFooter", null, 162);
    Property<Boolean, FormattingProcessPropertyGroup> FIRST_HEADER = new Property<Boolean, FormattingProcessPropertyGroup>(ID, "FormattingProcess.FIRST_HEADER", Boolean.class, null, "FirstHeader", null, 163);
    Property<Boolean, FormattingProcessPropertyGroup> LAYOUT_TABLE = new Property<Boolean, FormattingProcessPropertyGroup>(ID, "FormattingProcess.LAYOUT_TABLE", Boolean.class, null, "LayoutTable", null, 164);
    Property<Boolean, FormattingProcessPropertyGroup> PARTIAL_FORMATTING_CONTAINER_BREAK = new Property<Boolean, FormattingProcessPropertyGroup>(ID, "FormattingProcess.PARTIAL_FORMATTING_CONTAINER_BREAK", Boolean.class, null, "PartialFormattingContainerBreak", null, 165);

    Property[] ALL =  new Property[] {
            SKIP_REFORMAT_DIMENSIONS, ALTERNATIVE_ACTIONS, BROKEN_ELEMENT, COLUMNS_WIDTHS, DOM_STYLE_BREAK, LAST_FOOTER, FIRST_HEADER, LAYOUT_TABLE, PARTIAL_FORMATTING_CONTAINER_BREAK
	};
}
