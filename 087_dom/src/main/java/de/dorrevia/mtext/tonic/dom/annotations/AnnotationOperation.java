/*
 * Marker type grouping annotation-editing operations; it adds no methods.
 */
package de.dorrevia.mtext.tonic.dom.annotations;

import de.dorrevia.mtext.tonic.dom.operation.Operation;

public interface AnnotationOperation extends Operation {

}
