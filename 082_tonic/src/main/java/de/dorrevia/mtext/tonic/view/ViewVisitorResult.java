package de.dorrevia.mtext.tonic.view;

/**
 * Returned by every ViewVisitor start and end method.
 */
public enum ViewVisitorResult {

	/**
	Continue processing.
	*/
	CONTINUE,
		
	/**
	Terminate processing.
	*/
	ABORT,
	
	/**
	Skip sibling nodes of the current element during processing.
	*/
	SKIP_SIBLINGS,
	
	/**
	Skip children of the current element during processing.
	*/	
	SKIP_CHILDREN
	
}
