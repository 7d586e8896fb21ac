/*
 * Declares the background, margin, padding, border and spacing style properties as typed Property
 * constants numbered 16 to 22, and lists them in ALL. Only BACKGROUND_COLOR and
 * BACKGROUND_THROUGH_SPACING pass a converter; the others pass null in that slot.
 * BackgroundBorderPropertyGroup declares a getter for each constant.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.SpacingResolution;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

@SuppressWarnings({ "unchecked", "rawtypes" })
public interface BackgroundBorderProperties 
{
  // This text matches the literal first argument of each constant below.
  public static final String ID = "BackgroundBorderPropertyGroup";
  
  //@formatter:off
  
  public static final Property<Color,      BackgroundBorderPropertyGroup> BACKGROUND_COLOR                = new Property("BackgroundBorderPropertyGroup", "BackgroundBorder.BACKGROUND_COLOR", Color.class,  null,                                                        "BackgroundColor",                new ColorConverter(),         16);
  // MARGIN and PADDING both start as Indents(0,0,0,0), and each comes from its own constructor
  // call, so the two constants do not share one object.
  public static final Property<Indents,    BackgroundBorderPropertyGroup> MARGIN                           = new Property("BackgroundBorderPropertyGroup", "BackgroundBorder.MARGIN", Indents.class,  new Indents(0,0,0,0),                              "Margin",                         null,                                                       17);
  public static final Property<Indents,    BackgroundBorderPropertyGroup> PADDING                          = new Property("BackgroundBorderPropertyGroup", "BackgroundBorder.PADDING", Indents.class,  new Indents(0,0,0,0),                              "Padding",                        null,                                                       18);
  // BORDER has a null starting value and no converter; BACKGROUND_COLOR also starts as null but
  // passes ColorConverter.
  public static final Property<Borders,    BackgroundBorderPropertyGroup> BORDER                           = new Property("BackgroundBorderPropertyGroup", "BackgroundBorder.BORDER", Borders.class,  null,                                                             "Border",                         null,                                                       19);
  // SPACE_BEFORE and SPACE_AFTER both start at 0 cm with SpacingResolution.COMBINE. Each constant
  // builds its own Spacing instance.
  public static final Property<Spacing,    BackgroundBorderPropertyGroup> SPACE_BEFORE                     = new Property("BackgroundBorderPropertyGroup", "BackgroundBorder.SPACE_BEFORE", Spacing.class,  new Spacing(UnitValue.valueOf(0.0, UnitValue.Unit.CM),SpacingResolution.COMBINE),    "SpaceBefore",                    null,                                                       20);
  public static final Property<Spacing,    BackgroundBorderPropertyGroup> SPACE_AFTER                      = new Property("BackgroundBorderPropertyGroup", "BackgroundBorder.SPACE_AFTER", Spacing.class,  new Spacing(UnitValue.valueOf(0.0, UnitValue.Unit.CM),SpacingResolution.COMBINE),     "SpaceAfter",                     null,                                                       21);
  // Starts as BackgroundThroughSpacing.NEVER and is converted by
  // BackgroundThroughSpacingConverter.
  public static final Property<BackgroundThroughSpacing,BackgroundBorderPropertyGroup> BACKGROUND_THROUGH_SPACING  = new Property("BackgroundBorderPropertyGroup", "BackgroundBorder.BACKGROUND_THROUGH_SPACING", BackgroundThroughSpacing.class,  BackgroundThroughSpacing.NEVER,        "BackgroundThroughSpacing",       new BackgroundThroughSpacingConverter(),         22);
  
  // Lists the seven constants in declaration order, matching their numbers 16 to 22.
  public static final Property[] ALL = {BACKGROUND_COLOR, MARGIN, PADDING, BORDER, SPACE_BEFORE, SPACE_AFTER, BACKGROUND_THROUGH_SPACING};

}
