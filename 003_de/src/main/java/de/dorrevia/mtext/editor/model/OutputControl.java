/*
 * Holds optional output settings (tray, paper source, duplex mode, page side, copies, collate,
 * description), where null means a setting is not set. The copy constructor takes all eight values
 * from another instance, isEmpty reports whether none is set, and resetPageRelatedSettings clears
 * the two page-scoped values while keeping the rest.
 */
package de.dorrevia.mtext.editor.model;

public class OutputControl {
  
  private String mOutputTray;
  private String mPaperSource;
  private DuplexMode mDuplexMode;
  private Boolean mCollate;
  private Integer mNumCopies;
  private Integer mDocumentNumCopies;
  private PageSide mPageSide;
  private String mDescription;
  
  public OutputControl() {}
  
  /**
   * Reads each value through the source's getters, so a null source throws a NullPointerException.
   */
  public OutputControl(OutputControl sourceOutputControl) {
    mOutputTray = sourceOutputControl.getOutputTray();
    mPaperSource = sourceOutputControl.getPaperSource();
    mDuplexMode = sourceOutputControl.getDuplexMode();
    mPageSide = sourceOutputControl.getPageSide();
    mDocumentNumCopies = sourceOutputControl.getDocumentNumCopies();
    mNumCopies = sourceOutputControl.getNumCopies();
    mCollate = sourceOutputControl.getCollate();
    mDescription = sourceOutputControl.getDescription();
  }
  
  public String getOutputTray() {
    return mOutputTray;
  }
  public void setOutputTray(String printerOutputTray) {
    mOutputTray = printerOutputTray;
  }
  public String getPaperSource() {
    return mPaperSource;
  }
  public void setPaperSource(String paperSource) {
    mPaperSource = paperSource;
  }
  public DuplexMode getDuplexMode() {
    return mDuplexMode;
  }
  public void setDuplexMode(DuplexMode duplexMode) {
    mDuplexMode = duplexMode;
  }
  public PageSide getPageSide() {
    return mPageSide;
  }
  public void setPageSide(PageSide pageSide) {
    mPageSide = pageSide;
  }
  public Integer getNumCopies() {
    return mNumCopies;
  }
  public void setNumCopies(Integer numCopies) {
    mNumCopies = numCopies;
  }
  public Boolean getCollate() {
    return mCollate;
  }
  public void setCollate(Boolean collate) {
    mCollate = collate;
  }
  
  /**
   * Returns true only when all eight fields are null; setting just the description to any string,
   * even an empty one, makes it false.
   */
  public boolean isEmpty() {
    if (mCollate == null && mDuplexMode == null && mNumCopies == null
        && mDocumentNumCopies == null && mPaperSource == null && mOutputTray == null
        && mPageSide == null && mDescription == null) {
      return true;
    } else {
      return false;
    }
  }

  public Integer getDocumentNumCopies() {
    return mDocumentNumCopies;
  }

  public void setDocumentNumCopies(Integer documentNumCopies) {
    mDocumentNumCopies = documentNumCopies;
  }

  public String getDescription() {
    return mDescription;
  }

  public void setDescription(String description) {
    mDescription = description;
  }
  
  /**
   * Resets all settings which should only effect a single page. Currently the PAGE_SIDE and
   * NUM_COPIES settings are reset.
   */
  public void resetPageRelatedSettings() {
    // Only the page side and per-page copies are cleared; document copies, collate, tray, paper
    // source, duplex mode and description keep their values, so isEmpty can still return false
    // afterwards.
    setPageSide(null);
    setNumCopies(null);
  }
}
