/*
 * Defines the formatting process property group: nine Property constants keyed
 * "FormattingProcess." plus the constant name, all with a null default and no converter, numbered
 * 157 to 165 in declaration order. Seven hold Booleans, ALTERNATIVE_ACTIONS holds a raw
 * java.util.Stack and COLUMNS_WIDTHS a ColumnsWidths. ALL lists the nine in the same order.
 */
package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.view.proptypes.ColumnsWidths;

import java.util.Stack;

public interface FormattingProcessProperties {
  String ID="FormattingProcessPropertyGroup";

  /**
   * With a null default, a reader that unboxes an unset flag to boolean gets a
   * NullPointerException; the same holds for every Boolean in this group.
   */
  Property<Boolean,FormattingProcessPropertyGroup> SKIP_REFORMAT_DIMENSIONS
    =new Property<Boolean,FormattingProcessPropertyGroup>(ID,"FormattingProcess.SKIP_REFORMAT_DIMENSIONS",Boolean.class,null,"SkipReformatDimensions",null,157);
  /**
   * Typed with the raw Stack, so its elements are unchecked Objects and callers must cast what
   * they pop.
   */
  Property<Stack,FormattingProcessPropertyGroup> ALTERNATIVE_ACTIONS
    =new Property<Stack,FormattingProcessPropertyGroup>(ID,"FormattingProcess.ALTERNATIVE_ACTIONS",Stack.class,null,"AlternativeActions",null,158);
  Property<Boolean,FormattingProcessPropertyGroup> BROKEN_ELEMENT
    =new Property<Boolean,FormattingProcessPropertyGroup>(ID,"FormattingProcess.BROKEN_ELEMENT",Boolean.class,null,"BrokenElement",null,159);
  Property<ColumnsWidths,FormattingProcessPropertyGroup> COLUMNS_WIDTHS
    =new Property<ColumnsWidths,FormattingProcessPropertyGroup>(ID,"FormattingProcess.COLUMNS_WIDTHS",ColumnsWidths.class,null,"ColumnsWidths",null,160);
  Property<Boolean,FormattingProcessPropertyGroup> DOM_STYLE_BREAK
    =new Property<Boolean,FormattingProcessPropertyGroup>(ID,"FormattingProcess.DOM_STYLE_BREAK",Boolean.class,null,"DomStyleBreak",null,161);
  Property<Boolean,FormattingProcessPropertyGroup> LAST_FOOTER
    =new Property<Boolean,FormattingProcessPropertyGroup>(ID,"FormattingProcess.LAST_FOOTER",Boolean.class,null,"LastFooter",null,162);
  Property<Boolean,FormattingProcessPropertyGroup> FIRST_HEADER
    =new Property<Boolean,FormattingProcessPropertyGroup>(ID,"FormattingProcess.FIRST_HEADER",Boolean.class,null,"FirstHeader",null,163);
  Property<Boolean,FormattingProcessPropertyGroup> LAYOUT_TABLE
    =new Property<Boolean,FormattingProcessPropertyGroup>(ID,"FormattingProcess.LAYOUT_TABLE",Boolean.class,null,"LayoutTable",null,164);
  Property<Boolean,FormattingProcessPropertyGroup> PARTIAL_FORMATTING_CONTAINER_BREAK
    =new Property<Boolean,FormattingProcessPropertyGroup>(ID,"FormattingProcess.PARTIAL_FORMATTING_CONTAINER_BREAK",Boolean.class,null,"PartialFormattingContainerBreak",null,165);

  /**
   * Declared last because its initializer reads the constants above by simple name.
   */
  Property[] ALL=new Property[] {
    SKIP_REFORMAT_DIMENSIONS,
    ALTERNATIVE_ACTIONS,
    BROKEN_ELEMENT,
    COLUMNS_WIDTHS,
    DOM_STYLE_BREAK,
    LAST_FOOTER,
    FIRST_HEADER,
    LAYOUT_TABLE,
    PARTIAL_FORMATTING_CONTAINER_BREAK
    };
}
