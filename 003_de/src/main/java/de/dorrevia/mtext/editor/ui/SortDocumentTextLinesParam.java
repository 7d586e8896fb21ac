/*
 * Line-sort options that add a length to the shared column, direction and date settings.
 */
package de.dorrevia.mtext.editor.ui;

public class SortDocumentTextLinesParam extends SortDocumentLinesParam {
  private final int mLength;

  public SortDocumentTextLinesParam(int startingColumn, boolean ascending, boolean isDate, int length) {
    super(startingColumn, ascending, isDate);
    mLength = length;
  }

  int getLength() {
    return mLength;
  }
}
