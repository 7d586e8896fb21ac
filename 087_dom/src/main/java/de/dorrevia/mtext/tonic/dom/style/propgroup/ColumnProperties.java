/*
 * Declares the column layout property COLUMNS_DEFINITION, a ColumnsDefinition with a null starting
 * value, no converter and the number 24. It is the only entry of ALL.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition;

@SuppressWarnings({ "unchecked", "rawtypes" })
public interface ColumnProperties 
{
  public static final String ID = "ColumnPropertyGroup";
  
  //@formatter:off
  
  public static final Property<ColumnsDefinition,ColumnPropertyGroup> COLUMNS_DEFINITION = new Property("ColumnPropertyGroup", "Column.COLUMNS_DEFINITION", ColumnsDefinition.class, null, "ColumnsDefinition", null, 24);

  public static final Property[] ALL = {COLUMNS_DEFINITION};

}
