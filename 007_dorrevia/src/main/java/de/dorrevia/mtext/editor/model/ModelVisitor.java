/*
 * Callback contract for a walk over the document model: every element kind has a Start handler and
 * an End handler. End handlers take a ModelVisitorResult besides the element and return one. The
 * ModelVisitorResult constants (continue, skip siblings, skip children, abort) express how the
 * walk should go on, and any handler may throw ModelVisitorException to report failure.
 */
package de.dorrevia.mtext.editor.model;

public interface ModelVisitor {
  ModelVisitorResult handleDocumentStart(Document document) throws ModelVisitorException;

  /**
   * Receives a result besides the document and returns the result that should apply after the
   * document is finished.
   */
  ModelVisitorResult handleDocumentEnd(Document document, 
      ModelVisitorResult result) throws ModelVisitorException;

  ModelVisitorResult handleDocumentSectionStart(DocumentSection section) throws ModelVisitorException;

  ModelVisitorResult handleDocumentSectionEnd(DocumentSection section, 
      ModelVisitorResult result) throws ModelVisitorException;

  ModelVisitorResult handleImageStart(Image image) throws ModelVisitorException;

  ModelVisitorResult handleImageEnd(Image image, 
      ModelVisitorResult result) throws ModelVisitorException;

  ModelVisitorResult handleParagraphStart(Paragraph paragraph) throws ModelVisitorException;
  
  ModelVisitorResult handleParagraphEnd(Paragraph paragraph, 
      ModelVisitorResult result) throws ModelVisitorException;

  ModelVisitorResult handleTableStart(Table table) throws ModelVisitorException;
  
  ModelVisitorResult handleTableEnd(Table table, 
      ModelVisitorResult result) throws ModelVisitorException;
  
  ModelVisitorResult handleTableRowStart(TableRow tableRow) throws ModelVisitorException;
  
  ModelVisitorResult handleTableRowEnd(TableRow tableRow, 
      ModelVisitorResult result) throws ModelVisitorException;
  
  ModelVisitorResult handleTableCellStart(TableCell tableCell) throws ModelVisitorException;
  
  ModelVisitorResult handleTableCellEnd(TableCell tableCell,
      ModelVisitorResult result) throws ModelVisitorException;
}
