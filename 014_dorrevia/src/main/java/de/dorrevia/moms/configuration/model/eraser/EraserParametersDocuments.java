/*
 * Eraser parameters for input documents: separate state lists for input and split documents, a
 * minimum age in days and an optional Select. Values are stored as given. The getters for the two
 * state lists trim each entry before returning it. toString builds a readable summary of whichever
 * parts are set.
 */
package de.dorrevia.moms.configuration.model.eraser;

import de.dorrevia.moms.configuration.model.select.Select;

import java.io.Serializable;

public class EraserParametersDocuments extends EraserParameters implements Serializable {

	private static final long serialVersionUID = 1L;

	private String [] inputDocumentStates;
	private String [] splitDocumentStates;

	private int minimumAgeDays;
	private Select select;


	public EraserParametersDocuments() {
		super();
	}


	public EraserParametersDocuments(String[] inputDocumentStates, String[] splitDocumentStates, int minimumAgeDays, Select select) {
		super();

		this.inputDocumentStates = inputDocumentStates;
		this.splitDocumentStates = splitDocumentStates;
		this.minimumAgeDays = minimumAgeDays;
		this.select = select;
	}


	/**
	 * Null state lists are skipped, but an empty non-null list still adds its label with no names
	 * after it.
	 */
	@Override
	public String toString() {
		StringBuffer str = new StringBuffer( "Delete InputDocuments "
				+ ( minimumAgeDays > 0 ? " with minimum age of " + minimumAgeDays + " days" : "" ) );

		if ( inputDocumentStates != null ) {
			str.append( " with input document states " );

			for ( int i = 0; i < inputDocumentStates.length; i++ )
				str.append( ( i > 0 ? ", " : "" ) + inputDocumentStates[ i ] );
		}

		if ( splitDocumentStates != null ) {
			str.append( " with split document states " );

			for ( int i = 0; i < splitDocumentStates.length; i++ )
				str.append( ( i > 0 ? ", " : "" ) + splitDocumentStates[ i ] );
		}

		if ( select != null )
			str.append( " with select " + select.toString() );

		return str.toString();
	}


	/**
	 * Trims in place, so each read changes the stored array itself.
	 */
	public String [] getInputDocumentStates() {
		return truncate( inputDocumentStates );
	}


	public void setInputDocumentStates(String[] inputDocumentStates) {
		this.inputDocumentStates = inputDocumentStates;
	}


	public String [] getSplitDocumentStates() {
		return truncate( splitDocumentStates );
	}


	/**
	 * Returns null or empty arrays unchanged. Otherwise it trims every element and writes it back
	 * into the same array, so the entries must be non-null. Example: { " a", "b " } becomes { "a",
	 * "b" }.
	 */
	private String [] truncate( String [] strings ) {
		if ( strings == null || strings.length == 0 )
			return strings;

		for ( int i = 0; i < strings.length; i++ )
			strings[ i ] = strings[ i ].trim();

		return strings;
	}


	public void setSplitDocumentStates(String[] splitDocumentStates) {
		this.splitDocumentStates = splitDocumentStates;
	}


	public int getMinimumAgeDays() {
		return minimumAgeDays;
	}


	public void setMinimumAgeDays(int minimumAgeDays) {
		this.minimumAgeDays = minimumAgeDays;
	}


	public Select getSelect() {
		return select;
	}


	public void setSelect(Select select) {
		this.select = select;
	}

}
