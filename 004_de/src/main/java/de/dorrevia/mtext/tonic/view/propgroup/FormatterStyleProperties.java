/*
 * Defines the formatter style property group as interface constants, each Property built from the
 * shared ID, a key of "FormatterStyle." plus the constant name, the value class, a default, a
 * display name, an optional converter and an integer. Every default here is null. The integers run
 * from 138 to 156 in declaration order, continuing after ElementProperties (137) and ending just
 * before FormattingProcessProperties (157). ALL gathers the nineteen constants in that same order.
 */
package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RotationConverter;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayout;
import de.dorrevia.mtext.tonic.view.VectorLineView;
import de.dorrevia.mtext.tonic.view.proptypes.Rectangle;

public interface FormatterStyleProperties {
  /**
   * Every Property below passes this as its first argument, so renaming it changes the group id
   * given to all nineteen at once.
   */
  String ID="FormatterStylePropertyGroup";

  Property<String,FormatterStylePropertyGroup> NAME
    =new Property<String,FormatterStylePropertyGroup>(ID,"FormatterStyle.NAME",String.class,null,"Name",null,138);
  /**
   * PageNumbers has no import, so it resolves to a type in this same package.
   */
  Property<PageNumbers,FormatterStylePropertyGroup> PAGE_NUMBERS
    =new Property<PageNumbers,FormatterStylePropertyGroup>(ID,"FormatterStyle.PAGE_NUMBERS",PageNumbers.class,null,"PageNumbers",null,139);
  Property<PageLayout,FormatterStylePropertyGroup> PAGE_LAYOUT
    =new Property<PageLayout,FormatterStylePropertyGroup>(ID,"FormatterStyle.PAGE_LAYOUT",PageLayout.class,null,"PageLayout",null,140);
  /**
   * Separate from PAGE_LAYOUT: this one holds a ResponsiveLayout from the responsive package, not
   * a PageLayout.
   */
  Property<ResponsiveLayout,FormatterStylePropertyGroup> RESPONSIVE_PAGE_LAYOUT
    =new Property<ResponsiveLayout,FormatterStylePropertyGroup>(ID,"FormatterStyle.RESPONSIVE_PAGE_LAYOUT",ResponsiveLayout.class,null,"ResponsivePageLayout",null,141);
  Property<PageType,FormatterStylePropertyGroup> PAGE_TYPE
    =new Property<PageType,FormatterStylePropertyGroup>(ID,"FormatterStyle.PAGE_TYPE",PageType.class,null,"PageType",null,142);
  /**
   * A String, while FIRST_SECTION_PAGE_INDEX below holds an Integer; the two are separate keys.
   */
  Property<String,FormatterStylePropertyGroup> FIRST_SECTION_PAGE_ID
    =new Property<String,FormatterStylePropertyGroup>(ID,"FormatterStyle.FIRST_SECTION_PAGE_ID",String.class,null,"FirstSectionPageId",null,143);
  /**
   * COL_SPAN and ROW_SPAN default to null, so unboxing an unset value straight to int throws a
   * NullPointerException; check for null first.
   */
  Property<Integer,FormatterStylePropertyGroup> COL_SPAN
    =new Property<Integer,FormatterStylePropertyGroup>(ID,"FormatterStyle.COL_SPAN",Integer.class,null,"ColSpan",null,144);
  Property<Integer,FormatterStylePropertyGroup> ROW_SPAN
    =new Property<Integer,FormatterStylePropertyGroup>(ID,"FormatterStyle.ROW_SPAN",Integer.class,null,"RowSpan",null,145);
  /**
   * The only entry in this group built with a converter, a RotationConverter created once when the
   * interface initializes.
   */
  Property<Rotation,FormatterStylePropertyGroup> CONTENT_ROTATION
    =new Property<Rotation,FormatterStylePropertyGroup>(ID,"FormatterStyle.CONTENT_ROTATION",Rotation.class,null,"ContentRotation",new RotationConverter(),146);
  Property<String,FormatterStylePropertyGroup> HYPERLINK
    =new Property<String,FormatterStylePropertyGroup>(ID,"FormatterStyle.HYPERLINK",String.class,null,"Hyperlink",null,147);
  Property<String,FormatterStylePropertyGroup> ALT
    =new Property<String,FormatterStylePropertyGroup>(ID,"FormatterStyle.ALT",String.class,null,"Alt",null,148);
  Property<Boolean,FormatterStylePropertyGroup> SECTION_PAGE_NUMBER_CONTINUES
    =new Property<Boolean,FormatterStylePropertyGroup>(ID,"FormatterStyle.SECTION_PAGE_NUMBER_CONTINUES",Boolean.class,null,"SectionPageNumberContinues",null,149);
  Property<Boolean,FormatterStylePropertyGroup> HYPERLINK_UNDERLINE
    =new Property<Boolean,FormatterStylePropertyGroup>(ID,"FormatterStyle.HYPERLINK_UNDERLINE",Boolean.class,null,"HyperlinkUnderline",null,150);
  Property<VectorLineView,FormatterStylePropertyGroup> HYPERLINK_UNDERLINE_VIEW
    =new Property<VectorLineView,FormatterStylePropertyGroup>(ID,"FormatterStyle.HYPERLINK_UNDERLINE_VIEW",VectorLineView.class,null,"HyperlinkUnderlineView",null,151);
  Property<Integer,FormatterStylePropertyGroup> FIRST_SECTION_PAGE_INDEX
    =new Property<Integer,FormatterStylePropertyGroup>(ID,"FormatterStyle.FIRST_SECTION_PAGE_INDEX",Integer.class,null,"FirstSectionPageIndex",null,152);
  Property<Boolean,FormatterStylePropertyGroup> FILL_HEIGHT
    =new Property<Boolean,FormatterStylePropertyGroup>(ID,"FormatterStyle.FILL_HEIGHT",Boolean.class,null,"FillHeight",null,153);
  /**
   * Rectangle is the imported view.proptypes type, not java.awt.Rectangle.
   */
  Property<Rectangle,FormatterStylePropertyGroup> BORDER_WIDTHS
    =new Property<Rectangle,FormatterStylePropertyGroup>(ID,"FormatterStyle.BORDER_WIDTHS",Rectangle.class,null,"BorderWidths",null,154);
  Property<Boolean,FormatterStylePropertyGroup> TOXIC
    =new Property<Boolean,FormatterStylePropertyGroup>(ID,"FormatterStyle.TOXIC",Boolean.class,null,"Toxic",null,155);
  /**
   * The value class is String[].class, so the stored value is a whole array of ids rather than one
   * string.
   */
  Property<String[],FormatterStylePropertyGroup> HEADER_CELL_IDS
    =new Property<String[],FormatterStylePropertyGroup>(ID,"FormatterStyle.HEADER_CELL_IDS",String[].class,null,"HeaderCellIds",null,156);

  /**
   * Must stay below the constants, because an interface field initializer cannot name a later
   * field by its simple name; the raw Property[] drops the generic value types.
   */
  Property[] ALL=new Property[] {
    NAME,
    PAGE_NUMBERS,
    PAGE_LAYOUT,
    RESPONSIVE_PAGE_LAYOUT,
    PAGE_TYPE,
    FIRST_SECTION_PAGE_ID,
    COL_SPAN,
    ROW_SPAN,
    CONTENT_ROTATION,
    HYPERLINK,
    ALT,
    SECTION_PAGE_NUMBER_CONTINUES,
    HYPERLINK_UNDERLINE,
    HYPERLINK_UNDERLINE_VIEW,
    FIRST_SECTION_PAGE_INDEX,
    FILL_HEIGHT,
    BORDER_WIDTHS,
    TOXIC,
    HEADER_CELL_IDS
    };
}
