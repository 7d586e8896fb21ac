package de.dorrevia.mtext.editor.model;

/**
 * Helper class to collect the lines of table headers and table footers.
 */
public class TableHeaderFooterStack implements Cloneable {

	private StringBuffer mTableHeaderLines = new StringBuffer();
	private StringBuffer mTableFooterLines = new StringBuffer();
	private boolean mInsideTableHeader;
	private boolean mInsideTableFooter;
	private boolean mProcessingTableHeaderFooterDefinition;
	
	/** 
	 * Collects the current lines of a table header or table footer definition, 
	 * without the .TABLEHEADER END and .TABLEFOOTER END lines.
	 */
	private StringBuffer mCurrentLines = new StringBuffer();
	private String mResourceName;
	private int mStartSourceLine;

	boolean isInsideTableHeaderFooter() {
		if (!isInsideTableHeader() && !isInsideTableFooter()) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * End keywords are matched after trimming and upper-casing, so any case or surrounding
	 * whitespace matches. Every other line is stored with a trailing newline.
	 */
	void appendLine(String line) {
		if (".TABLEHEADER END".equals(line.trim().toUpperCase())
			|| ".TABLEFOOTER END".equals(line.trim().toUpperCase())) {
			
			// ignore the reserved keywords
		} else {
			mCurrentLines.append(line+"\n");
		}
	}
	
	public boolean isInsideTableHeader() {
		return mInsideTableHeader;
	}

	public void setInsideTableHeader(boolean insideTableHeader) {
		mInsideTableHeader = insideTableHeader;
	}

	public boolean isInsideTableFooter() {
		return mInsideTableFooter;
	}

	public void setInsideTableFooter(boolean insideTableFooter) {
		mInsideTableFooter = insideTableFooter;
	}

	public String getTableHeaderLines() {
		return mTableHeaderLines != null ? mTableHeaderLines.toString() : null; 
	}

	public String getTableFooterLines() {
		return mTableFooterLines != null ? mTableFooterLines.toString() : null; 
	}

	/**
	 * Only empties the buffers. The flags, resource name and start line are kept.
	 */
	public void clearLines() {
		mTableHeaderLines.setLength(0);
		mTableFooterLines.setLength(0);
		mCurrentLines.setLength(0);
	}
	
	public Object clone() {
	
		try {
			// The buffers are copied, so the clone and the original never share mutable text.
			TableHeaderFooterStack result = (TableHeaderFooterStack)super.clone();
			result.mTableFooterLines = new StringBuffer(mTableFooterLines.toString());
			result.mTableHeaderLines = new StringBuffer(mTableHeaderLines.toString());
			result.mCurrentLines = new StringBuffer(mCurrentLines.toString());
			result.mResourceName = mResourceName;
			result.mStartSourceLine = mStartSourceLine;
			return result;
		} catch (CloneNotSupportedException e) {
			// Cannot happen because the class implements Cloneable. If it did, the original would
			// be returned and shared.
			return this; // never should happen
		}
	}

	public String getCurrentLines() {
		return mCurrentLines.toString();
	}
	
	/**
	 * Moves all lines from current line buffer to header or footer line buffer and resets the current buffer.
	 * The decision for header or footer is indicated by given parameter.
	 * 
	 * @param isHeader if <code>true</code> then move current lines to header buffer else to footer. 
	 */
	public void storeCurrentLines(boolean isHeader) {
		if (isHeader) {
			// Appends rather than replaces, so repeated definitions accumulate until clearLines or
			// reset.
			mTableHeaderLines.append(mCurrentLines.toString());
		} else {
			mTableFooterLines.append(mCurrentLines.toString());
		}
		mCurrentLines.setLength(0);
	}

	/**
	 * Indicates if lines from header footer definition will be collected to more specific header or footer collections. 
	 * 
	 * @return <code>true</code> if lines from table header footer definition are gathered, <code>false</code> else 
	 */
	public boolean isProcessingTableHeaderFooterDefinition() {
		return mProcessingTableHeaderFooterDefinition;
	}

	/**
	 * Sets if lines from header footer definition will be collected to more specific header or footer collections. 
	 * 
	 * @param processingTableHeaderFooterDefinition if <code>true</code> lines will be gathered, <code>false</code> will stop gathering 
	 */
	public void setProcessingTableHeaderFooterDefinition(boolean processingTableHeaderFooterDefinition) {
		mProcessingTableHeaderFooterDefinition = processingTableHeaderFooterDefinition;
	}

	/**
	 * Resets all line buffers, all flags and the resource name.
	 */
	public void reset() {
		// mStartSourceLine is not reset.
		clearLines();
		mInsideTableFooter = false;
		mInsideTableHeader = false;
		mProcessingTableHeaderFooterDefinition = false;
		mResourceName = null;
	}

	public String getResourceName() {
		return mResourceName;
	}

	public void setResourceName(String resourceName) {
		mResourceName = resourceName;
	}

	public int getStartSourceLine() {
		return mStartSourceLine;
	}

	public void setStartSourceLine(int startSourceLine) {
		mStartSourceLine = startSourceLine;
	}

}
