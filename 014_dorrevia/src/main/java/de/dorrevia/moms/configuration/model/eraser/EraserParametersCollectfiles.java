/*
 * Eraser parameters for collect files; the class adds only a readable description to the inherited
 * fields.
 */
package de.dorrevia.moms.configuration.model.eraser;

public class EraserParametersCollectfiles extends EraserParametersBase {

	private static final long serialVersionUID = 1L;


	public EraserParametersCollectfiles() {
		super();
	}


	public EraserParametersCollectfiles(String[] states, int minimumAgeDays, boolean deleteSplitDocumentsStackRunResults) {
		super( states, minimumAgeDays, deleteSplitDocumentsStackRunResults );
	}


	/**
	 * Example: flag true, age 3 and states A and B give Delete CollectFiles including
	 * SplitDocument stackRun results with minimum age of 3 days, states: A, B. An age of zero or
	 * less and an empty state list are left out.
	 */
	@Override
	public String toString() {
		StringBuffer str = new StringBuffer( "Delete CollectFiles" + (deleteSplitDocumentsStackRunResults ? " including SplitDocument stackRun results" : "" )
				+ ( minimumAgeDays > 0 ? " with minimum age of " + minimumAgeDays + " days" : "" ) );

		if ( states != null && states.length > 0 ) {
			str.append( ", states: " );

			for ( int i = 0; i < states.length; i++ )
				str.append( ( i > 0 ? ", " : "" ) + states[ i ] );
		}

		return str.toString();
	}


}
