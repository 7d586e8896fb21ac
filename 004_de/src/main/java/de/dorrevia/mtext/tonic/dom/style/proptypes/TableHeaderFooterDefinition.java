package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.TableHeader;

/**
 * Used to describe which occurrence of a {@link TableHeader} or {@link TableFooter} should
 * be used at row n.
 *
 */
public class TableHeaderFooterDefinition {

	private int mRows;
	
	private TableHeaderFooterOccurrence mOccurrence;
	
	private TableElement mHeader;
	
	public TableHeaderFooterDefinition(int rows, TableElement header, TableHeaderFooterOccurrence occurrence) {
		mRows = rows;
		mHeader = header;
		mOccurrence = occurrence;
	}

	public TableElement getHeaderFooter() {
		return mHeader;
	}
	
	public int getRowsNumber() {
		return mRows;
	}
	
	public void setRows(int rows) {
		mRows = rows;
	}
	
	public TableHeaderFooterOccurrence getOccurrence() {
		return mOccurrence;
	}

	/**
	 * Header or footer is decided by the element's runtime type; anything not a TableHeader counts
	 * as a footer.
	 */
	public boolean isHeader() {
		return mHeader instanceof TableHeader;
	}
	
	public void setOccurrence(TableHeaderFooterOccurrence value) {
		mOccurrence = value;
	}
	
	/**
	 * Get occurence of table header in representation
	 * that can be used within a combo box.
	 * @see #getOccurrence(int)
	 */
	public int getOccurrenceIndex() {
		// Same indices as getOccurrence(int): ALL=0, FIRST or LAST=1, ALL_BUT_FIRST or
		// ALL_BUT_LAST=2. The occurrence must match the element kind or the cast throws
		// ClassCastException, and a null occurrence makes the switch throw NullPointerException.
		if (isHeader()) {
			switch ((TableHeaderOccurrence)mOccurrence) {
			case ALL:
				return 0;
			case FIRST:
				return 1;
			case ALL_BUT_FIRST:
				return 2;
			}
		}
		else {
			switch ((TableFooterOccurrence)mOccurrence) {
			case ALL:
				return 0;
			case LAST:
				return 1;
			case ALL_BUT_LAST:
				return 2;
			}
			
		}
		// Reached only for a constant not listed above, which then maps to ALL.
		return 0;
	}
	
	/**
	 * Maps from integer value onto {@link TableHeaderFooterOccurrence}.
	 * This mapping is useful for displaying the occurrence in a combobox
	 */
	public TableHeaderFooterOccurrence getOccurrence(int value) {
		// Values outside 0..2 return null.
		if (isHeader()) {
			switch (value) {
			case 0:
				return TableHeaderOccurrence.ALL;
			case 1:
				return TableHeaderOccurrence.FIRST;
			case 2:
				return TableHeaderOccurrence.ALL_BUT_FIRST;
			}
		}
		else {
			switch (value) {
			case 0:
				return TableFooterOccurrence.ALL;
			case 1:
				return TableFooterOccurrence.LAST;
			case 2:
				return TableFooterOccurrence.ALL_BUT_LAST;
			}
		}
		return null;
	}
	
	// **********************************************
	// ** equals and hashcode
	// **********************************************
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj instanceof TableHeaderFooterDefinition) {
			TableHeaderFooterDefinition hf = (TableHeaderFooterDefinition)obj;
			// Occurrences are compared by identity and the element by equals.
			if (hf.getHeaderFooter().equals(mHeader) && hf.getRowsNumber() == mRows &&
					hf.getOccurrence() == mOccurrence) 
				return true;
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		int result = 1;
		result = 31 * result + ((mOccurrence == null) ? 0 : mOccurrence.hashCode());
		// The element is left out, so definitions differing only in element share a hash code.
		result = 31 * result + mRows;
		return result;
	}
}
