package de.dorrevia.mtext.workbench.common.util;

import de.dorrevia.mtext.workbench.common.Messages;

/**
 * Enumeration holding the order of the sort as used for sortable lists.
 */
public enum SortOrder
{
  /** Indicates that the list should be sorted ascending */
  ASCENDING, 
  
  /** Indicates that the list should be sorted descending */
  DESCENDING;
  
  /**
   * Returns the localized name of the requested sort-order.
   * @return the name of the order suitable for displaying on the screen.
   */
  public String getLocalizedName()
  {
    // The name is [class-name].[literal] which is used to get the localized name of the literal.
    String string = this.toString();
    // Enum toString() returns the literal name here, so the key is e.g. "SortOrder.ASCENDING".
    return Messages.getString("SortOrder." + string); //$NON-NLS-1$
  }
}
