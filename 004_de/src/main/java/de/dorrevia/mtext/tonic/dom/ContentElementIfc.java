/*
 * Declares an empty interface that has no methods or constants at all.
 */
package de.dorrevia.mtext.tonic.dom;

public interface ContentElementIfc {
  
}
