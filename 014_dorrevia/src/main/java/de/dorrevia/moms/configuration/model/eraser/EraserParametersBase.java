/*
 * Shared parameters for erasers that filter by a list of states and a minimum age in days, plus a
 * flag for split-document stack run results. The constructor and the setter both route through
 * setStates, so neither of them leaves the state array null.
 */
package de.dorrevia.moms.configuration.model.eraser;

import java.io.Serializable;

public class EraserParametersBase extends EraserParameters implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * One shared zero-length array serves as the empty default for every instance.
	 */
	protected static final String [] EMPTY_STRING_ARRAY = new String[ 0 ];

	protected String [] states = EMPTY_STRING_ARRAY;
	protected int minimumAgeDays;
	protected boolean deleteSplitDocumentsStackRunResults;


	public EraserParametersBase() {
		super();
	}


	public EraserParametersBase(String[] states, int minimumAgeDays, boolean deleteSplitDocumentsStackRunResults) {
		super();

		setStates(states);
		this.minimumAgeDays = minimumAgeDays;
		this.deleteSplitDocumentsStackRunResults = deleteSplitDocumentsStackRunResults;
	}


	public String [] getStates() {
		return states;
	}

	public void setStates(String[] states) {
		this.states = ( states == null ) ? EMPTY_STRING_ARRAY : states;
	}

	public int getMinimumAgeDays() {
		return minimumAgeDays;
	}

	public void setMinimumAgeDays(int minimumAgeDays) {
		this.minimumAgeDays = minimumAgeDays;
	}


	public boolean isDeleteSplitDocumentsStackRunResults() {
		return deleteSplitDocumentsStackRunResults;
	}

	/**
	 * Returns the same flag as isDeleteSplitDocumentsStackRunResults.
	 */
	public boolean getDeleteSplitDocumentsStackRunResults() {
		return deleteSplitDocumentsStackRunResults;
	}

	public void setDeleteSplitDocumentsStackRunResults(boolean deleteSplitDocumentsStackRunResults) {
		this.deleteSplitDocumentsStackRunResults = deleteSplitDocumentsStackRunResults;
	}

}
