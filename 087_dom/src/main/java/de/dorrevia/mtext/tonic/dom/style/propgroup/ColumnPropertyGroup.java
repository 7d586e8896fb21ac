package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition;

/**
 * Getters for the properties defined in {@link ColumnProperties}.
 */
public interface ColumnPropertyGroup
extends PropertyGroup 
{
  /**
   * COLUMNS_DEFINITION is declared with a null default.
   */
  public ColumnsDefinition getColumnsDefinition();
  
}
