/*
 * Immutable base for line-sorting options: starting column, direction and whether values compare
 * as dates. The subclasses add a text length or a model name.
 */
package de.dorrevia.mtext.editor.ui;

abstract class SortDocumentLinesParam {
  private final int mStartingColumn;

  private final boolean mAscending;

  private final boolean mDate;

  SortDocumentLinesParam(int startingColumn, boolean ascending, boolean isDate) {
    mStartingColumn = startingColumn;
    mAscending = ascending;
    mDate = isDate;
  }

  boolean isAscending() {
    return mAscending;
  }

  boolean isDate() {
    return mDate;
  }

  int getStartingColumn() {
    return mStartingColumn;
  }
}
