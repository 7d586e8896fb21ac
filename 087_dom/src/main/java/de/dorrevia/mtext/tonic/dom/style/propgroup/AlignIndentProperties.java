/*
 * Declares the alignment and indentation style properties as typed Property constants and gathers
 * them in ALL. Each constant passes the group ID, a qualified key, the value class, a starting
 * value, a short name, an optional converter and a number. That number rises by one per property
 * across the groups, and runs from 6 to 14 here. AlignIndentPropertyGroup declares one getter per
 * constant.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacingType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tabs;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;

@SuppressWarnings({ "unchecked", "rawtypes" })
public interface AlignIndentProperties 
{
  // The same text is passed as a literal first argument to every constant below rather than
  // through this constant.
  public static final String ID = "AlignIndentPropertyGroup";
  
  //@formatter:off
  
  public static final Property<Align,         AlignIndentPropertyGroup> ALIGN                      = new Property("AlignIndentPropertyGroup", "AlignIndent.ALIGN", Align.class,  Align.LEFT,                                        "Align",                      new AlignConverter(),         6);
  // LEFT_INDENT, RIGHT_INDENT and FIRST_INDENT all start at 0 cm, created through
  // UnitValue.valueOf.
  public static final Property<UnitValue,     AlignIndentPropertyGroup> LEFT_INDENT                = new Property("AlignIndentPropertyGroup", "AlignIndent.LEFT_INDENT", UnitValue.class,  UnitValue.valueOf(0.00,UnitValue.Unit.CM),  "LeftIndent",                new UnitValueConverter(),     7);
  public static final Property<UnitValue,     AlignIndentPropertyGroup> RIGHT_INDENT               = new Property("AlignIndentPropertyGroup", "AlignIndent.RIGHT_INDENT", UnitValue.class,  UnitValue.valueOf(0.00,UnitValue.Unit.CM),  "RightIndent",               new UnitValueConverter(),     8);
  public static final Property<UnitValue,     AlignIndentPropertyGroup> FIRST_INDENT               = new Property("AlignIndentPropertyGroup", "AlignIndent.FIRST_INDENT", UnitValue.class,  UnitValue.valueOf(0.00,UnitValue.Unit.CM),  "FirstIndent",               new UnitValueConverter(),     9);
  // LINE_SPACING starts as an at-least spacing of 0 cm. Like TABS, NEXT_STYLE,
  // ALLOW_VERTICAL_TRUNCATION and WRAP, it passes no converter.
  public static final Property<LineSpacing,   AlignIndentPropertyGroup> LINE_SPACING                = new Property("AlignIndentPropertyGroup", "AlignIndent.LINE_SPACING", LineSpacing.class,  new LineSpacing(LineSpacingType.AT_LEAST,UnitValue.valueOf(0.00,UnitValue.Unit.CM)),       "LineSpacing",                null,                                              10);
  // TABS, NEXT_STYLE and ALLOW_VERTICAL_TRUNCATION all have null as their starting value.
  public static final Property<Tabs,          AlignIndentPropertyGroup> TABS                       = new Property("AlignIndentPropertyGroup", "AlignIndent.TABS", Tabs.class,  null,                                             "Tabs",                       null,                                              11);
  public static final Property<String,                   AlignIndentPropertyGroup> NEXT_STYLE                 = new Property("AlignIndentPropertyGroup", "AlignIndent.NEXT_STYLE", String.class,  null,                                             "NextStyle",                  null,                                              12);
  public static final Property<Integer,       AlignIndentPropertyGroup> ALLOW_VERTICAL_TRUNCATION  = new Property("AlignIndentPropertyGroup", "AlignIndent.ALLOW_VERTICAL_TRUNCATION", Integer.class,  null,                                             "AllowVerticalTruncation",    null,                                              13);
  // WRAP is the only Boolean in this group and starts as true.
  public static final Property<Boolean,       AlignIndentPropertyGroup> WRAP                       = new Property("AlignIndentPropertyGroup", "AlignIndent.WRAP", Boolean.class,  Boolean.TRUE,                                        "Wrap",                      null,         14);
  
  // Lists the nine constants in declaration order, matching their numbers 6 to 14.
  public static final Property[] ALL = {ALIGN, LEFT_INDENT, RIGHT_INDENT, FIRST_INDENT, LINE_SPACING, TABS, NEXT_STYLE, ALLOW_VERTICAL_TRUNCATION, WRAP};

}
