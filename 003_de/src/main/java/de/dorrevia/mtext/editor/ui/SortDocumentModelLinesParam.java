/*
 * Line-sort options that also carry a model name alongside the column, direction and date setting.
 */
package de.dorrevia.mtext.editor.ui;

class SortDocumentModelLinesParam extends SortDocumentLinesParam {
  private final String mModelName;

  SortDocumentModelLinesParam(int startingColumn, boolean ascending, boolean isDate, String modelName) {
    super(startingColumn, ascending, isDate);
    mModelName = modelName;
  }

  String getModelName() {
    return mModelName;
  }
}
