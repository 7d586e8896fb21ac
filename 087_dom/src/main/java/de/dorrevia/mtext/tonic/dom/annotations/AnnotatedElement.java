/*
 * An element exposing its annotations through a plain getter and an ensure variant.
 */
package de.dorrevia.mtext.tonic.dom.annotations;

import de.dorrevia.mtext.tonic.dom.element.Element;

public interface AnnotatedElement<P extends Element, C extends Element> extends Element<P, C> {

  Annotations getAnnotations();

  Annotations ensureAnnotations();
}
