/*
 * Defines the callback contract for walking a formatted view tree, with a start hook and an end
 * hook for each view kind. A view picks its own pair through startVisit and endVisit, as
 * WatermarkInstanceView does. ViewVisitorUtil calls the start hook, descends into the view's
 * children only when that hook returns CONTINUE, and then calls the end hook with the result
 * gathered so far. Any hook may throw ViewVisitorException to stop the walk; end hooks of views
 * already started still run while the exception propagates.
 */
package de.dorrevia.mtext.editor.view;

public interface ViewVisitor {

  /**
   * Runs before the document's children. Returning CONTINUE descends into them; SKIP_CHILDREN
   * skips them; SKIP_SIBLINGS and ABORT are passed upward.
   */
  ViewVisitorResult handleDocumentStart(DocumentView documentView) throws ViewVisitorException;

  /**
   * result is CONTINUE or whatever non-CONTINUE result stopped the children, with SKIP_CHILDREN
   * already turned into CONTINUE. The returned value replaces it, except after ABORT, where the
   * return is ignored.
   */
  ViewVisitorResult handleDocumentEnd(DocumentView documentView, ViewVisitorResult result) throws ViewVisitorException;

  ViewVisitorResult handleDocumentSectionStart(DocumentSectionView documentSectionView) throws ViewVisitorException;

  ViewVisitorResult handleDocumentSectionEnd(DocumentSectionView documentSectionView, ViewVisitorResult result)
      throws ViewVisitorException;

  ViewVisitorResult handleImageStart(ImageView imageView) throws ViewVisitorException;

  ViewVisitorResult handleImageEnd(ImageView imageView, ViewVisitorResult result) throws ViewVisitorException;

  ViewVisitorResult handleLineStart(LineView lineView) throws ViewVisitorException;

  ViewVisitorResult handleLineEnd(LineView lineView, ViewVisitorResult result) throws ViewVisitorException;

  ViewVisitorResult handlePageBreakStart(PageBreakView pageBreakView) throws ViewVisitorException;

  ViewVisitorResult handlePageBreakEnd(PageBreakView pageBreakView, ViewVisitorResult result) throws ViewVisitorException;

  ViewVisitorResult handleParagraphStart(ParagraphView paragraphView) throws ViewVisitorException;

  ViewVisitorResult handleParagraphEnd(ParagraphView paragraphView, ViewVisitorResult result) throws ViewVisitorException;

  ViewVisitorResult handleTableStart(TableView tableView) throws ViewVisitorException;

  ViewVisitorResult handleTableEnd(TableView tableView, ViewVisitorResult result) throws ViewVisitorException;

  ViewVisitorResult handleTableRowStart(TableRowView tableRowView) throws ViewVisitorException;

  ViewVisitorResult handleTableRowEnd(TableRowView tableRowView, ViewVisitorResult result) throws ViewVisitorException;

  ViewVisitorResult handleTableCellStart(TableCellView tableCellView) throws ViewVisitorException;

  ViewVisitorResult handleTableCellEnd(TableCellView tableCellView, ViewVisitorResult result) throws ViewVisitorException;

  ViewVisitorResult handleHeaderInstanceViewStart(HeaderInstanceView headerInstanceView) throws ViewVisitorException;

  ViewVisitorResult handleHeaderInstanceViewEnd(HeaderInstanceView headerInstanceView, ViewVisitorResult result)
      throws ViewVisitorException;

  /**
   * Reached from WatermarkInstanceView.startVisit during a walk.
   */
  ViewVisitorResult handleWatermarkViewStart(WatermarkInstanceView watermarkInstanceView) throws ViewVisitorException;

  ViewVisitorResult handleWatermarkViewEnd(WatermarkInstanceView watermarkInstanceView, ViewVisitorResult result)
      throws ViewVisitorException;

  ViewVisitorResult handleNoteInstanceViewStart(NoteInstanceView noteInstanceView) throws ViewVisitorException;

  ViewVisitorResult handleNoteInstanceViewEnd(NoteInstanceView noteInstanceView, ViewVisitorResult result)
      throws ViewVisitorException;

}
