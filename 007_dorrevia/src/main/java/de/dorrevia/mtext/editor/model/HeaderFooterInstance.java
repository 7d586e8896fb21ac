package de.dorrevia.mtext.editor.model;

/**
 * Category constants are ordered, as noted there. Reordering changes ordinal() and compareTo
 * results.
 */
public interface HeaderFooterInstance
{
  /**
   * The enumeration defining the different header and footer categories
   */
  public static enum Category
  {
    // Sequence goes from bottom to top, BODY comes last
    TABLE_FOOTER, FOOTER, EMPTY_BACK_PAGE_HEADER, EMPTY_BACK_PAGE_FOOTER, HEADER, TABLE_HEADER, BODY
  }

  /**
   * Returns the pin data position of this header or footer
   */
  public int getPosition();

  /**
   * Returns the type of container.
   */
  public ElementType getType();

  public boolean isEmptyBackPage();
}
