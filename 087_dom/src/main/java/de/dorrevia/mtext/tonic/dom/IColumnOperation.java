/*
 * Exposes the DOM element that a column operation acts on.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;

public interface IColumnOperation {
	AbstractElement getElement();
}
