package de.dorrevia.mtext.api;

/** A base class for filters that combine sub filters.
 * Inheriting implementation, define particular combination rules of sub filters.  
 */
public abstract class ComplexFilter extends Filter {

}
