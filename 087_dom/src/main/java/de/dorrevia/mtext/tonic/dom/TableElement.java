/*
 * Marker type implemented by the table header and footer; it declares no members.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;

public interface TableElement<P extends Element, C extends Element>
        extends Element<P, C> {

}
