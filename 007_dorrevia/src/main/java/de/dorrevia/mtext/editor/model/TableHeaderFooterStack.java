/*
 * Buffers the lines of table header and footer definitions. appendLine adds lines to a current
 * buffer, and storeCurrentLines moves that text into the header or footer buffer and empties the
 * current one. Flags record whether the current position is inside a header, a footer or a
 * definition, and the resource name and start line record where the definition came from. clone
 * gives the copy its own buffers so the two objects never share text.
 */
package de.dorrevia.mtext.editor.model;

public class TableHeaderFooterStack implements Cloneable {
    private StringBuffer mTableHeaderLines = new StringBuffer();
    private StringBuffer mTableFooterLines = new StringBuffer();
    private boolean mInsideTableHeader, mInsideTableFooter;
    private boolean mProcessingTableHeaderFooterDefinition;
    private StringBuffer mCurrentLines = new StringBuffer();
    private String mResourceName;
    private int mStartSourceLine;

    /**
     * @return Returns whether inside a table header or footer.
     */
    boolean isInsideTableHeaderFooter() {
        return isInsideTableHeader() || isInsideTableFooter();
    }

    void appendLine(String line) {
        // The end markers are compared after trimming and upper-casing, so ".tableheader end " is
        // also dropped. Every kept line gets a newline appended.
        if (".TABLEHEADER END".equals(line.trim().toUpperCase()) || ".TABLEFOOTER END".equals(line.trim().toUpperCase())) {
            return;
        }
        mCurrentLines.append(line + "\n");
    }

    /**
     * @return Returns the insideTableHeader.
     */
    public boolean isInsideTableHeader() {
        return mInsideTableHeader;
    }

    /**
     * @param insideTableHeader
     *            The insideTableHeader to set.
     */
    public void setInsideTableHeader(boolean insideTableHeader) {
        this.mInsideTableHeader = insideTableHeader;
    }

    /**
     * @return Returns the insideTableFooter.
     */
    public boolean isInsideTableFooter() {
        return mInsideTableFooter;
    }

    /**
     * @param insideTableFooter
     *            The insideTableFooter to set.
     */
    public void setInsideTableFooter(boolean insideTableFooter) {
        this.mInsideTableFooter = insideTableFooter;
    }

    /**
     * @return Returns the tableHeaderLines.
     */
    public String getTableHeaderLines() {
        // The buffer is set at construction and replaced only in clone, so this always returns a
        // string.
        return (mTableHeaderLines != null ? mTableHeaderLines.toString() : null);
    }

    /**
     * @return Returns the tableFooterLines.
     */
    public String getTableFooterLines() {
        return (mTableFooterLines != null ? mTableFooterLines.toString() : null);
    }

    public void clearLines() {
        // Clears the text only; the flags, resource name and start line stay unchanged.
        mTableHeaderLines.setLength(0);
        mTableFooterLines.setLength(0);
        mCurrentLines.setLength(0);
    }

    public Object clone() {
        try {
            // super.clone copies every field shallowly, so the three buffers are replaced to avoid
            // sharing them with the original.
            TableHeaderFooterStack result = (TableHeaderFooterStack) super.clone();
            result.mTableFooterLines = new StringBuffer(mTableFooterLines.toString());
            result.mTableHeaderLines = new StringBuffer(mTableHeaderLines.toString());
            result.mCurrentLines = new StringBuffer(mCurrentLines.toString());
            result.mResourceName = mResourceName;
            result.mStartSourceLine = mStartSourceLine;
            return result;
        }
        catch (CloneNotSupportedException e) {
            // Never thrown.
            return this;
        }
    }

    public String getCurrentLines() {
        return mCurrentLines.toString();
    }

    /**
     * A false argument stores into the footer. Text is appended, so repeated stores accumulate
     * until clearLines or reset.
     */
    public void storeCurrentLines(boolean isHeader) {
        if (isHeader) {
            mTableHeaderLines.append(mCurrentLines.toString());
        }
        else {
            mTableFooterLines.append(mCurrentLines.toString());
        }
        mCurrentLines.setLength(0);
    }

    public boolean isProcessingTableHeaderFooterDefinition() {
        return mProcessingTableHeaderFooterDefinition;
    }

    public void setProcessingTableHeaderFooterDefinition(boolean processingTableHeaderFooterDefinition) {
        this.mProcessingTableHeaderFooterDefinition = processingTableHeaderFooterDefinition;
    }

    public void reset() {
        // The start source line is left unchanged.
        clearLines();
        this.mInsideTableFooter = false;
        this.mInsideTableHeader = false;
        this.mProcessingTableHeaderFooterDefinition = false;
        this.mResourceName = null;
    }

    public String getResourceName() {
        return mResourceName;
    }

    public void setResourceName(String resourceName) {
        this.mResourceName = resourceName;
    }

    public int getStartSourceLine() {
        return mStartSourceLine;
    }

    public void setStartSourceLine(int startSourceLine) {
        this.mStartSourceLine = startSourceLine;
    }
}
