/*
 * ElementException subtype that passes an element and message straight to its superclass.
 */
package de.dorrevia.mtext.tonic.dom.element;

public class PageNotFoundExeption extends ElementException {

    public PageNotFoundExeption(AbstractElement element, String message) {
        super(element, message);
    }
}
