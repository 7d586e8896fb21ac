/*
 * Marker type for elements allowed inside a table; it declares no members.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;

public interface TableChild<P extends Element, C extends Element>
        extends Element<P, C> {

}
