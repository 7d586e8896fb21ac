package de.dorrevia.mtext.editor.model;

/**
 * Mutable set of output control attributes. A null field means the attribute is not set.
 */
public class OutputControl {
    private String mOutputTray;
    private String mPaperSource;
    private DuplexMode mDuplexMode;
    private PageSide mPageSide;
    /**
     * Global print job settings for the MText document.
     */
    private Integer mDocumentNumCopies;
    /**
     * Local print job settings, related to the current page.
     */
    private Integer mNumCopies;
    private Boolean mCollate;
    private String mDescription;

    /**
     * Create an empty output control.
     */
    public OutputControl() {
        
    }
    
    /**
     * Create a copy of the given output control.
     */
    public OutputControl(OutputControl source) {
        // Copies each field through its getter, so the copy is shallow.
        mOutputTray = source.getOutputTray();
        mPaperSource = source.getPaperSource();
        mDuplexMode = source.getDuplexMode();
        mPageSide = source.getPageSide();
        mDocumentNumCopies = source.getDocumentNumCopies();
        mNumCopies = source.getNumCopies();
        mCollate = source.getCollate();
        mDescription = source.getDescription();
    }
    
    /**
     * Get the output tray.
     */
    public String getOutputTray() {
        return mOutputTray;
    }

    /**
     *  Defines the output tray to be used.
     */
    public void setOutputTray(String printerOutputTray) {
        this.mOutputTray = printerOutputTray;
    }
    /**
     * Get the paper source.
     */
    public String getPaperSource() {
        return mPaperSource;
    }
    /**
     * Defines the paper source to be used by the printer.
     */
    public void setPaperSource(String paperSource) {
        this.mPaperSource = paperSource;
    }
    /**
     * Get the duplex mode.
     */
    public DuplexMode getDuplexMode() {
        return mDuplexMode;
    }
    /**
     * Defines the duplex mode to be used by the printer.
     */
    public void setDuplexMode(DuplexMode duplexMode) {
        this.mDuplexMode = duplexMode;
    }
    /**
     * Get the page side.
     */
    public PageSide getPageSide() {
        return mPageSide;
    }
    /**
     * Defines the page side.
     */
    public void setPageSide(PageSide pageSide) {
        this.mPageSide = pageSide;
    }
    /**
     * Get the number of copies.
     */
    public Integer getNumCopies() {
        return mNumCopies;
    }
    /**
     * Defines the number of copies to be printed.
     */
    public void setNumCopies(Integer numCopies) {
        this.mNumCopies = numCopies;
    }
    /**
     * Get whether the copies should be collated or not.
     */
    public Boolean getCollate() {
        return mCollate;
    }
    /**
     * Defines whether the copies should be collated or not.
     */
    public void setCollate(Boolean collate) {
        this.mCollate = collate;
    }
    /**
     * Returns true if and only if no output control attribute was set.
     */
    public boolean isEmpty() {
        // All eight fields must be null. A new field has to be added here as well.
        return mCollate == null && mDuplexMode == null && mNumCopies == null 
                && mDocumentNumCopies == null && mPaperSource == null && mOutputTray == null 
				&& mPageSide == null && mDescription == null;
    }

	public Integer getDocumentNumCopies() {
		return mDocumentNumCopies;
	}
	/**
	 * Defines the number of copies of the complete print job.
	 */
	public void setDocumentNumCopies(Integer documentNumCopies) {
		this.mDocumentNumCopies = documentNumCopies;
	}
	/**
	 * Get the descriptive text.
	 */
	public String getDescription() {
        return mDescription;
	}
	/**
	 * Defines a descriptive text.
	 */
	public void setDescription(String description) {
		this.mDescription = description;
	}

    /**
     * Reset all OCL parameters which are related to the current page.
     */
    public void resetPageRelatedSettings() {
        // Only page side and per-page copies are cleared. Tray, source, duplex, collate,
        // description and document copies persist across pages.
        setPageSide(null);
        setNumCopies(null);
    }
}
