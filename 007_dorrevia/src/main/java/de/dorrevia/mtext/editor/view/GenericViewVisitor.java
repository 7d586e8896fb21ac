package de.dorrevia.mtext.editor.view;

/**
 * Funnels every typed start and end callback into handleViewStart or handleViewEnd, tagged with a
 * ViewType. A subclass can then treat all view kinds through two methods instead of overriding
 * each typed one.
 */
public abstract class GenericViewVisitor implements ViewVisitor
{
  public enum ViewType
  {
    /**
     * Each value is produced by exactly one start/end pair below. A new value is never reported
     * until a typed callback maps to it. HEADER, WATERMARK and NOTE come from the header,
     * watermark and note instance views.
     */
    DOCUMENT, DOCUMENT_SECTION, PARAGRAPH, LINE, IMAGE, PAGE_BREAK, TABLE, TABLE_ROW, TABLE_CELL, HEADER, WATERMARK, NOTE
  }

  /**
   * This method is called by all view start events. The viewType parameter indicates which type of view is visited.
   * Subclasses can override this method to handle all start events in a generic way. The default implementation
   * simply returns <code>CONTINUE</code>.
   * 
   * @param view
   *          the view (always a FormattedView instance)
   * @param viewType
   *          the view type of this view
   * @return
   *          a visit result used to continue or stop the visitor
   */
  public ViewVisitorResult handleViewStart(FormattedView view, ViewType viewType) throws ViewVisitorException
  {
    // Returning CONTINUE keeps the traversal going into the children and siblings of this view.
    return ViewVisitorResult.CONTINUE;
  }

  /**
   * This method is called by all view end events. The viewType parameter indicates which type of view is visited.
   * Subclasses can override this method to handle all end events in a generic way. The default implementation simply
   * returns <code>CONTINUE</code>.
   * 
   * @param view
   *          the view (always a FormattedView instance)
   * @param viewType
   *          the view type of this view
   * @return
   *          a visit result used to continue or stop the visitor
   */
  public ViewVisitorResult handleViewEnd(FormattedView view, ViewType viewType) throws ViewVisitorException
  {
    // Returning CONTINUE lets the traversal move on after this view is closed.
    return ViewVisitorResult.CONTINUE;
  }

  /**
   * @see de.dorrevia.mtext.editor.view.ViewVisitor#handleDocumentStart(de.dorrevia.mtext.editor.view.DocumentView)
   */
  @Override
  public ViewVisitorResult handleDocumentStart(DocumentView element) throws ViewVisitorException
  {
    return handleViewStart(element, ViewType.DOCUMENT);
  }

  /**
   * @see de.dorrevia.mtext.editor.view.ViewVisitor#handleDocumentEnd(de.dorrevia.mtext.editor.view.DocumentView,
   *      ViewVisitorResult)
   */
  @Override
  public ViewVisitorResult handleDocumentEnd(DocumentView element, ViewVisitorResult currentResult) throws ViewVisitorException
  {
    // The currentResult passed in is ignored here and in every other end callback. The end result
    // comes only from handleViewEnd.
    return handleViewEnd(element, ViewType.DOCUMENT);
  }

  /**
   * @see de.dorrevia.mtext.editor.view.ViewVisitor#handleDocumentSectionStart(
   * de.dorrevia.mtext.editor.view.DocumentSectionView)
   */
  @Override
  public ViewVisitorResult handleDocumentSectionStart(DocumentSectionView element) throws ViewVisitorException
  {
    return handleViewStart(element, ViewType.DOCUMENT_SECTION);
  }

  /**
   * @see de.dorrevia.mtext.editor.view.ViewVisitor#handleDocumentSectionEnd(
   * de.dorrevia.mtext.editor.view.DocumentSectionView, de.dorrevia.mtext.editor.view.ViewVisitorResult)
   */
  @Override
  public ViewVisitorResult handleDocumentSectionEnd(DocumentSectionView element,
      ViewVisitorResult currentResult) throws ViewVisitorException
  {
    // Each end callback reports the same ViewType as its matching start callback, so generic
    // handlers can pair the two calls.
    return handleViewEnd(element, ViewType.DOCUMENT_SECTION);
  }

  /**
   * @see de.dorrevia.mtext.editor.view.ViewVisitor#handleLineStart(de.dorrevia.mtext.editor.view.LineView)
   */
  @Override
  public ViewVisitorResult handleLineStart(LineView element) throws ViewVisitorException
  {
    return handleViewStart(element, ViewType.LINE);
  }

  /**
   * @see de.dorrevia.mtext.editor.view.ViewVisitor#handleLineEnd(de.dorrevia.mtext.editor.view.LineView, ViewVisitorResult)
   */
  @Override
  public ViewVisitorResult handleLineEnd(LineView element, ViewVisitorResult currentResult) throws ViewVisitorException
  {
    return handleViewEnd(element, ViewType.LINE);
  }

  /**
   * @see de.dorrevia.mtext.editor.view.ViewVisitor#handleImageStart(de.dorrevia.mtext.editor.view.ImageView)
   */
  @Override
  public ViewVisitorResult handleImageStart(ImageView element) throws ViewVisitorException
  {
    return handleViewStart(element, ViewType.IMAGE);
  }

  /**
   * @see de.dorrevia.mtext.editor.view.ViewVisitor#handleImageEnd(de.dorrevia.mtext.editor.view.ImageView, ViewVisitorResult)
   */
  @Override
  public ViewVisitorResult handleImageEnd(ImageView element, ViewVisitorResult currentResult)
      throws ViewVisitorException
  {
    return handleViewEnd(element, ViewType.IMAGE);
  }

  /**
   * @see de.dorrevia.mtext.editor.view.ViewVisitor#handlePageBreakStart(de.dorrevia.mtext.editor.view.PageBreakView)
   */
  @Override
  public ViewVisitorResult handlePageBreakStart(PageBreakView element) throws ViewVisitorException
  {
    return handleViewStart(element, ViewType.PAGE_BREAK);
  }

  /**
   * @see de.dorrevia.mtext.editor.view.ViewVisitor#handlePageBreakEnd(de.dorrevia.mtext.editor.view.PageBreakView,
   *      ViewVisitorResult)
   */
  @Override
  public ViewVisitorResult handlePageBreakEnd(PageBreakView element, ViewVisitorResult currentResult)
      throws ViewVisitorException
  {
    return handleViewEnd(element, ViewType.PAGE_BREAK);
  }

  /**
   * @see de.dorrevia.mtext.editor.view.ViewVisitor#handleParagraphStart(de.dorrevia.mtext.editor.view.ParagraphView)
   */
  @Override
  public ViewVisitorResult handleParagraphStart(ParagraphView element) throws ViewVisitorException
  {
    return handleViewStart(element, ViewType.PARAGRAPH);
  }

  /**
   * @see de.dorrevia.mtext.editor.view.ViewVisitor#handleParagraphEnd(
   * de.dorrevia.mtext.editor.view.ParagraphView, de.dorrevia.mtext.editor.view.ViewVisitorResult)
   */
  @Override
  public ViewVisitorResult handleParagraphEnd(ParagraphView element, ViewVisitorResult currentResult)
      throws ViewVisitorException
  {
    return handleViewEnd(element, ViewType.PARAGRAPH);
  }

  /**
   * @see de.dorrevia.mtext.editor.view.ViewVisitor#handleTableStart(de.dorrevia.mtext.editor.view.TableView)
   */
  @Override
  public ViewVisitorResult handleTableStart(TableView element) throws ViewVisitorException
  {
    return handleViewStart(element, ViewType.TABLE);
  }

  /**
   * @see de.dorrevia.mtext.editor.view.ViewVisitor#handleTableEnd(de.dorrevia.mtext.editor.view.TableView,
   *      ViewVisitorResult)
   */
  @Override
  public ViewVisitorResult handleTableEnd(TableView element, ViewVisitorResult currentResult)
      throws ViewVisitorException
  {
    return handleViewEnd(element, ViewType.TABLE);
  }

  /**
   * @see de.dorrevia.mtext.editor.view.ViewVisitor#handleTableRowStart(de.dorrevia.mtext.editor.view.TableRowView)
   */
  @Override
  public ViewVisitorResult handleTableRowStart(TableRowView element) throws ViewVisitorException
  {
    return handleViewStart(element, ViewType.TABLE_ROW);
  }

  /**
   * @see de.dorrevia.mtext.editor.view.ViewVisitor#handleTableRowEnd(de.dorrevia.mtext.editor.view.TableRowView,
   *      ViewVisitorResult)
   */
  @Override
  public ViewVisitorResult handleTableRowEnd(TableRowView element, ViewVisitorResult currentResult)
      throws ViewVisitorException
  {
    return handleViewEnd(element, ViewType.TABLE_ROW);
  }

  /**
   * @see de.dorrevia.mtext.editor.view.ViewVisitor#handleTableCellStart(de.dorrevia.mtext.editor.view.TableCellView)
   */
  @Override
  public ViewVisitorResult handleTableCellStart(TableCellView element)
      throws ViewVisitorException
  {
    return handleViewStart(element, ViewType.TABLE_CELL);
  }

  /**
   * @see de.dorrevia.mtext.editor.view.ViewVisitor#handleTableCellEnd(de.dorrevia.mtext.editor.view.TableCellView,
   *      ViewVisitorResult)
   */
  @Override
  public ViewVisitorResult handleTableCellEnd(TableCellView element, ViewVisitorResult currentResult)
      throws ViewVisitorException
  {
    return handleViewEnd(element, ViewType.TABLE_CELL);
  }

  /**
   * @see de.dorrevia.mtext.editor.view.ViewVisitor#handleHeaderInstanceViewStart(
   * de.dorrevia.mtext.editor.view.HeaderInstanceView)
   */
  @Override
  public ViewVisitorResult handleHeaderInstanceViewStart(HeaderInstanceView element)
      throws ViewVisitorException
  {
    // Header instance views are reported as HEADER. No separate type exists for the instance form.
    return handleViewStart(element, ViewType.HEADER);
  }

  /**
   * @see de.dorrevia.mtext.editor.view.ViewVisitor#handleHeaderInstanceViewEnd(
   * de.dorrevia.mtext.editor.view.HeaderInstanceView, ViewVisitorResult)
   */
  @Override
  public ViewVisitorResult handleHeaderInstanceViewEnd(HeaderInstanceView element,
      ViewVisitorResult currentResult) throws ViewVisitorException
  {
    return handleViewEnd(element, ViewType.HEADER);
  }

  /**
   * @see de.dorrevia.mtext.editor.view.ViewVisitor#handleWatermarkViewStart(
   * de.dorrevia.mtext.editor.view.WatermarkInstanceView)
   */
  @Override
  public ViewVisitorResult handleWatermarkViewStart(WatermarkInstanceView element)
      throws ViewVisitorException
  {
    // Watermark instance views are reported as WATERMARK.
    return handleViewStart(element, ViewType.WATERMARK);
  }

  /**
   * @see de.dorrevia.mtext.editor.view.ViewVisitor#handleWatermarkViewEnd(
   * de.dorrevia.mtext.editor.view.WatermarkInstanceView,
   * de.dorrevia.mtext.editor.view.ViewVisitorResult)
   */
  @Override
  public ViewVisitorResult handleWatermarkViewEnd(WatermarkInstanceView element,
      ViewVisitorResult currentResult) throws ViewVisitorException
  {
    return handleViewEnd(element, ViewType.WATERMARK);
  }

  /**
   * @see de.dorrevia.mtext.editor.view.ViewVisitor#handleNoteInstanceViewStart(
   * de.dorrevia.mtext.editor.view.NoteInstanceView)
   */
  @Override
  public ViewVisitorResult handleNoteInstanceViewStart(NoteInstanceView element)
      throws ViewVisitorException
  {
    // Note instance views are reported as NOTE.
    return handleViewStart(element, ViewType.NOTE);
  }

  /**
   * @see de.dorrevia.mtext.editor.view.ViewVisitor#handleNoteInstanceViewEnd(
   * de.dorrevia.mtext.editor.view.NoteInstanceView,
   * de.dorrevia.mtext.editor.view.ViewVisitorResult)
   */
  @Override
  public ViewVisitorResult handleNoteInstanceViewEnd(NoteInstanceView element,
      ViewVisitorResult currentResult) throws ViewVisitorException
  {
    return handleViewEnd(element, ViewType.NOTE);
  }

}
