package de.dorrevia.mtext.editor.view;

/**
 * A view visitor that can be used if a very generic visit is wanted that does not depend on a specific view type.
 * <p>
 * The following visit methods are implemented in the following way:
 * <pre>
 *   handle*Start -> call handleViewStart(view, viewType)
 *   handle*End -> call handleViewEnd(view, viewType)
 * </pre>
 *
 * @see ViewVisitor
 */
public abstract class GenericViewVisitor implements ViewVisitor
{
  //
  // Constants
  //

  public enum ViewType
  {
    /**
     * There is one constant per visited view kind. Each handle*Start/End pair below maps to
     * exactly one constant, so a subclass can dispatch on viewType alone.
     */
    DOCUMENT,
    DOCUMENT_SECTION,
    PARAGRAPH,
    LINE,
    IMAGE,
    PAGE_BREAK,
    TABLE,
    TABLE_ROW,
    TABLE_CELL,
    HEADER,
    WATERMARK,
    NOTE,
  }

  //
  // Methods
  //

  /**
   * Default implementation of visitor - override to implement own functionality
   *
   * @param element The current view
   * @param viewType The type of the view
   * @return the default result to return to the visitor
   * @throws ViewVisitorException In case of an error
   */
  public ViewVisitorResult handleViewEnd(FormattedView element, ViewType viewType) throws ViewVisitorException
  {
    // The default CONTINUE lets subclasses override only the start or end hook they need.
    // Traversal is never stopped unless a subclass says so.
    return ViewVisitorResult.CONTINUE;
  }

  /**
   * Default implementation of visitor - override to implement own functionality
   *
   * @param element The current view
   * @param viewType The type of the view
   * @return the default result to return to the visitor
   * @throws ViewVisitorException In case of an error
   */
  public ViewVisitorResult handleViewStart(FormattedView element, ViewType viewType) throws ViewVisitorException
  {
    return ViewVisitorResult.CONTINUE;
  }

  //
  // Implementation of interface ViewVisitor
  //

  public ViewVisitorResult handleDocumentStart(DocumentView element) throws ViewVisitorException
  {
    // The concrete view is passed through unchanged, so a subclass can still downcast it when
    // viewType identifies its class.
    return handleViewStart(element, ViewType.DOCUMENT);
  }

  /**
   * currentResult is ignored. The end result always comes from handleViewEnd alone, and the same
   * holds for every *End method below.
   */
  public ViewVisitorResult handleDocumentEnd(DocumentView element, ViewVisitorResult currentResult)
    throws ViewVisitorException
  {
    return handleViewEnd(element, ViewType.DOCUMENT);
  }

  public ViewVisitorResult handleDocumentSectionStart(DocumentSectionView element) throws ViewVisitorException
  {
    return handleViewStart(element, ViewType.DOCUMENT_SECTION);
  }

  public ViewVisitorResult handleDocumentSectionEnd(DocumentSectionView element, ViewVisitorResult currentResult) throws ViewVisitorException
  {
    return handleViewEnd(element, ViewType.DOCUMENT_SECTION);
  }

  public ViewVisitorResult handleLineStart(LineView element) throws ViewVisitorException
  {
    return handleViewStart(element, ViewType.LINE);
  }

  public ViewVisitorResult handleLineEnd(LineView element, ViewVisitorResult currentResult) throws ViewVisitorException
  {
    return handleViewEnd(element, ViewType.LINE);
  }

  public ViewVisitorResult handleImageStart(ImageView element) throws ViewVisitorException
  {
    return handleViewStart(element, ViewType.IMAGE);
  }

  public ViewVisitorResult handleImageEnd(ImageView element, ViewVisitorResult currentResult)
    throws ViewVisitorException
  {
    return handleViewEnd(element, ViewType.IMAGE);
  }

  public ViewVisitorResult handlePageBreakStart(PageBreakView element) throws ViewVisitorException
  {
    return handleViewStart(element, ViewType.PAGE_BREAK);
  }

  public ViewVisitorResult handlePageBreakEnd(PageBreakView element, ViewVisitorResult currentResult)
    throws ViewVisitorException
  {
    return handleViewEnd(element, ViewType.PAGE_BREAK);
  }

  public ViewVisitorResult handleParagraphStart(ParagraphView element) throws ViewVisitorException
  {
    return handleViewStart(element, ViewType.PARAGRAPH);
  }

  public ViewVisitorResult handleParagraphEnd(ParagraphView element, ViewVisitorResult currentResult)
    throws ViewVisitorException
  {
    return handleViewEnd(element, ViewType.PARAGRAPH);
  }

  public ViewVisitorResult handleTableStart(TableView element) throws ViewVisitorException
  {
    return handleViewStart(element, ViewType.TABLE);
  }

  public ViewVisitorResult handleTableEnd(TableView element, ViewVisitorResult currentResult)
    throws ViewVisitorException
  {
    return handleViewEnd(element, ViewType.TABLE);
  }

  public ViewVisitorResult handleTableRowStart(TableRowView element) throws ViewVisitorException
  {
    return handleViewStart(element, ViewType.TABLE_ROW);
  }

  public ViewVisitorResult handleTableRowEnd(TableRowView element, ViewVisitorResult currentResult)
    throws ViewVisitorException
  {
    return handleViewEnd(element, ViewType.TABLE_ROW);
  }

  public ViewVisitorResult handleTableCellStart(TableCellView element) throws ViewVisitorException
  {
    return handleViewStart(element, ViewType.TABLE_CELL);
  }

  public ViewVisitorResult handleTableCellEnd(TableCellView element, ViewVisitorResult currentResult)
    throws ViewVisitorException
  {
    return handleViewEnd(element, ViewType.TABLE_CELL);
  }

  /**
   * Header, watermark and note instance views are reported as HEADER, WATERMARK and NOTE. A
   * handler cannot distinguish instance views from other views of the same kind by viewType.
   */
  public ViewVisitorResult handleHeaderInstanceViewStart(HeaderInstanceView element) throws ViewVisitorException
  {
    return handleViewStart(element, ViewType.HEADER);
  }

  public ViewVisitorResult handleHeaderInstanceViewEnd(HeaderInstanceView element, ViewVisitorResult currentResult)
    throws ViewVisitorException
  {
    return handleViewEnd(element, ViewType.HEADER);
  }

  public ViewVisitorResult handleWatermarkViewStart(WatermarkInstanceView element) throws ViewVisitorException
  {
    return handleViewStart(element, ViewType.WATERMARK);
  }

  public ViewVisitorResult handleWatermarkViewEnd(WatermarkInstanceView element, ViewVisitorResult currentResult)
    throws ViewVisitorException
  {
    return handleViewEnd(element, ViewType.WATERMARK);
  }

  public ViewVisitorResult handleNoteInstanceViewStart(NoteInstanceView element) throws ViewVisitorException
  {
    return handleViewStart(element, ViewType.NOTE);
  }

  public ViewVisitorResult handleNoteInstanceViewEnd(NoteInstanceView element, ViewVisitorResult currentResult)
    throws ViewVisitorException
  {
    return handleViewEnd(element, ViewType.NOTE);
  }
}
