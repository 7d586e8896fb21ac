package de.dorrevia.mtext.api;

/**
 * All possible filter order "by" fields
 */
public enum SortingOrderField {
	/**
	 * Internal order. The parent will be internal reached folder. This is the default order.
	 */
	NONE,
	
	/**
	 * Order by printer name. The parent will be the list of printers.
	 */
	NAME,
	
	/**
	 * Order by printer description. The parent will be the list of printers.
	 */
	DESCRIPTION,
	
	/**
	 * Order by document title. The document must be a TextDocumentInformation.
	 */
	TITLE,
	
	/**
	 * Order by document creation date. The document must be a TextDocumentInformation.
	 */
	CREATED_ON,
	
	/**
	 * Order by document formatting (last printing) date. The document must be a TextDocumentInformation.
	 */
	PRINTED_ON,
	
	/**
	 * Order by document modified date. The document must be a TextDocumentInformation.
	 */
	MODIFIED_ON,
	
	/**
	 * Order by document lock state. The document must be a TextDocumentInformation.
	 */
	LOCK_STATE,
	
	/**
	 * Order by document locked date. The document must be a TextDocumentInformation.
	 */
	LOCKED_ON,
}
