package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.view.propgroup.PageNumbers;

import java.util.HashMap;
import java.util.Map;

/**
 * BoxView representing a document container.
 * 
 * @see ParentedView
 */
public class DocumentView extends BoxView<PageView> {

  /** Page numbers. */
  private final HashMap<String, PageNumbers> mPageNumbers = new HashMap<String, PageNumbers>();

  DocumentView(ParentedView parent) {
    super(parent);
  }

  @Override
  public ViewVisitorResult startVisit(ViewVisitor handler, Map userData) {
    return handler.visitDocumentStart(this, userData);
  }

  @Override
  public ViewVisitorResult endVisit(ViewVisitor handler, ViewVisitorResult currentResult) {
    return handler.visitDocumentEnd(this, currentResult);
  }

  /**
   * Adds specified pageNumbers instance.
   * 
   * @param pageNumbers
   *          pageNumbers to add
   */
  public void addPageNumbers(PageNumbers pageNumbers) {

    // The plain id always maps to the latest registration, while the start_ key keeps the first
    // one. Document and section ids share one key space.
    mPageNumbers.put(pageNumbers.getLogicalDocumentId(), pageNumbers);
    String ldstartKey = "start_" + pageNumbers.getLogicalDocumentId();
    if(!mPageNumbers.containsKey(ldstartKey))
      mPageNumbers.put(ldstartKey, pageNumbers);

    String currentSectionId = pageNumbers.getLogicalSectionId();
    mPageNumbers.put(currentSectionId, pageNumbers);
    String sectionStartKey = "start_" + currentSectionId;
    if(!mPageNumbers.containsKey(sectionStartKey))
      mPageNumbers.put(sectionStartKey, pageNumbers);
  }

  /**
   * Removes specified pageNumbers instance.
   * 
   * @param pageNumbers
   *          pageNumbers to remove
   */
  public void removePageNumbers(PageNumbers pageNumbers) {

    // Each entry is removed only if it still maps to this instance. Removing the latest instance
    // leaves no entry, not the earlier one.
    mPageNumbers.remove(pageNumbers.getLogicalDocumentId(), pageNumbers);
    mPageNumbers.remove("start_" + pageNumbers.getLogicalDocumentId(), pageNumbers);

    String currentSectionId = pageNumbers.getLogicalSectionId();
    mPageNumbers.remove(currentSectionId, pageNumbers);
    mPageNumbers.remove("start_" + currentSectionId, pageNumbers);
  }

  /**
   * Returns pageNumbers instance with specified id name.
   * 
   * @param id
   *          logical document id or section id of pageNumbers
   * 
   * @param startValue
   *          if true the first instance registered for the id is returned, otherwise the latest one
   * 
   * @return
   *          pageNumbers instance or null
   */
  public PageNumbers getPageNumbers(String id, boolean startValue) {
    // The start_ entry is the first instance registered since that key was last removed.
    return startValue ? mPageNumbers.get("start_" + id) : mPageNumbers.get(id);
  }

}
