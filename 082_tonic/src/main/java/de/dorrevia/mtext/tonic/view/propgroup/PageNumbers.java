package de.dorrevia.mtext.tonic.view.propgroup;

/**
 * Container class for all page numbers.
 *
 */
public class PageNumbers {

    private final int mDocumentPageNumber;
    private final String mLogicalSectionId;
    private final String mLogicalDocumentId;
    private final int mLogicalDocumentPageNumber;
    private final int mSectionPageNumber;

    /**
     * The parameter order differs from the field order and alternates int and String, so two
     * adjacent page numbers are easy to swap at a call site. No value is checked: ids may be null
     * and the numbers may be any int.
     */
    public PageNumbers(int documentPageNumber, int logicalDocumentPageNumber, String logicalDocumentId,
                       int sectionPageNumber, String logicalSectionId) {
        this.mDocumentPageNumber = documentPageNumber;
        this.mLogicalDocumentPageNumber = logicalDocumentPageNumber;
        this.mLogicalDocumentId = logicalDocumentId;
        this.mSectionPageNumber = sectionPageNumber;
        this.mLogicalSectionId = logicalSectionId;
    }

    /**
     * @return the document wide page number
     */
    public int getDocumentPageNumber() {
        return mDocumentPageNumber;
    }

    /**
     * @return the page number of the logical document
     */
    public int getLogicalDocumentPageNumber() {
        return mLogicalDocumentPageNumber;
    }

    /**
     * @return the section wide page number
     */
    public int getSectionPageNumber() {
        return mSectionPageNumber;
    }

    /**
     * @return identifier for the logical document the page number belongs to
     */
    public String getLogicalDocumentId() {
        return mLogicalDocumentId;
    }

    /**
     * @return identifier for the document section the page number belongs to
     */
    public String getLogicalSectionId() {
        return mLogicalSectionId;
    }

    /**
     * Only the three page numbers are printed and the two ids are left out, so instances with
     * different ids can print the same text.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("(");
        result.append("document=");
        result.append(mDocumentPageNumber);
        result.append(", logical=");
        result.append(mLogicalDocumentPageNumber);
        result.append(", section=");
        result.append(mSectionPageNumber);
        result.append(")");
        return result.toString();
    }
}
