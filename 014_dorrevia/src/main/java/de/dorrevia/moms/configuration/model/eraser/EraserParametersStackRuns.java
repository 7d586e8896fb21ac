/*
 * Eraser parameters for stack runs. It adds a list of stack names and a flag for collect files
 * outside the stack folder to the inherited state, age and split-document settings. toString
 * follows the inherited description style and appends the stack names.
 */
package de.dorrevia.moms.configuration.model.eraser;

import java.io.Serializable;

public class EraserParametersStackRuns extends EraserParametersBase implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String [] stackNames;
	private boolean deleteCollectfilesOutsideStackFolder;


	public EraserParametersStackRuns() {
		super();

		// Gives instances built with no arguments a non-null name list.
		stackNames = EMPTY_STRING_ARRAY;
	}


	public EraserParametersStackRuns(String[] states, int minimumAgeDays, boolean deleteSplitDocumentsStackRunResults, String [] stackNames,
			boolean deleteCollectfilesOutsideStackFolder) {
		super( states, minimumAgeDays, deleteSplitDocumentsStackRunResults );

		// Stored as given, without the null check that setStackNames applies, so a null argument
		// stays null; toString checks for that case.
		this.stackNames = stackNames;
		this.deleteCollectfilesOutsideStackFolder = deleteCollectfilesOutsideStackFolder;
	}


	/**
	 * Same form as the collect files text, followed by a names part. For example, state R and
	 * names S1 and S2 add , states: R, names: S1, S2.
	 */
	@Override
	public String toString() {
		StringBuffer str = new StringBuffer( "Delete StackRuns" + (deleteSplitDocumentsStackRunResults ? " including SplitDocument stackRun results" : "" )
				+ ( minimumAgeDays > 0 ? " with minimum age of " + minimumAgeDays + " days" : "" ) );

		if ( states != null && states.length > 0 ) {
			str.append( ", states: " );

			for ( int i = 0; i < states.length; i++ )
				str.append( ( i > 0 ? ", " : "" ) + states[ i ] );
		}

		if ( stackNames != null && stackNames.length > 0 ) {
			str.append( ", names: " );

			for ( int i = 0; i < stackNames.length; i++ )
				str.append( ( i > 0 ? ", " : "" ) + stackNames[ i ] );
		}

		return str.toString();
	}


	public String [] getStackNames() {
		return stackNames;
	}


	/**
	 * Null becomes the shared empty array.
	 */
	public void setStackNames(String[] stackNames) {
		this.stackNames = ( stackNames == null ) ? EMPTY_STRING_ARRAY : stackNames;
	}


	public boolean isDeleteCollectfilesOutsideStackFolder() {
		return deleteCollectfilesOutsideStackFolder;
	}

	public void setDeleteCollectfilesOutsideStackFolder(boolean deleteCollectfilesOutsideStackFolder) {
		this.deleteCollectfilesOutsideStackFolder = deleteCollectfilesOutsideStackFolder;
	}

}
