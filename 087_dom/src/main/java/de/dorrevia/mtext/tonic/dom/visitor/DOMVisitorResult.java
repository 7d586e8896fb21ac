/*
 * The five constants that each DOMVisitor start and end method returns.
 */
package de.dorrevia.mtext.tonic.dom.visitor;

public enum DOMVisitorResult {

	CONTINUE, SKIP_SIBLINGS, SKIP_CHILDREN, ABORT, LOOP
	
}
