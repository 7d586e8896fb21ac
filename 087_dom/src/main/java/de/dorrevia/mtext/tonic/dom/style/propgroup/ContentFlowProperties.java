/*
 * Declares the content flow style properties, numbered 26 to 31, and lists them in ALL. They are
 * three keep flags, break-before and break-after types, and a vertical position. The keep flags
 * are Booleans that start as false and have no converter. The break and position properties are
 * enums, each with its own converter.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakTypeConverter;

@SuppressWarnings({ "unchecked", "rawtypes" })
public interface ContentFlowProperties 
{
  // This text is repeated as the literal first argument of each constant below.
  public static final String ID = "ContentFlowPropertyGroup";
  
  //@formatter:off
  
  public static final Property<Boolean,ContentFlowPropertyGroup>                KEEP_WITH_NEXT    	 = new Property("ContentFlowPropertyGroup", "ContentFlow.KEEP_WITH_NEXT", Boolean.class, Boolean.FALSE, "KeepWithNext", null, 26);
  public static final Property<Boolean,ContentFlowPropertyGroup>                KEEP_WITH_PREVIOUS 	 = new Property("ContentFlowPropertyGroup", "ContentFlow.KEEP_WITH_PREVIOUS", Boolean.class, Boolean.FALSE, "KeepWithPrevious", null, 27);
  public static final Property<Boolean,ContentFlowPropertyGroup>                KEEP_TOGETHER 		 = new Property("ContentFlowPropertyGroup", "ContentFlow.KEEP_TOGETHER", Boolean.class, Boolean.FALSE, "KeepTogether", null, 28);
  // BREAK_BEFORE and BREAK_AFTER both start as BreakType.NONE, and each one builds its own
  // BreakTypeConverter.
  public static final Property<BreakType,ContentFlowPropertyGroup>              BREAK_BEFORE         = new Property("ContentFlowPropertyGroup", "ContentFlow.BREAK_BEFORE", BreakType.class, BreakType.NONE, "BreakBefore", new BreakTypeConverter(), 29);
  public static final Property<BreakType,ContentFlowPropertyGroup>              BREAK_AFTER     	 = new Property("ContentFlowPropertyGroup", "ContentFlow.BREAK_AFTER", BreakType.class, BreakType.NONE, "BreakAfter", new BreakTypeConverter(), 30);
  // Starts as AlignmentInParent.FIRST and is converted by AlignmentInParentConverter.
  public static final Property<AlignmentInParent,ContentFlowPropertyGroup> VERTICAL_POSITION   = new Property("ContentFlowPropertyGroup", "ContentFlow.VERTICAL_POSITION", AlignmentInParent.class, AlignmentInParent.FIRST, "VerticalPosition", new AlignmentInParentConverter(), 31);
  
  // Lists the six constants in declaration order, matching their numbers 26 to 31.
  public static final Property[] ALL = {KEEP_WITH_NEXT, KEEP_WITH_PREVIOUS, KEEP_TOGETHER, BREAK_BEFORE, BREAK_AFTER, VERTICAL_POSITION};

}
