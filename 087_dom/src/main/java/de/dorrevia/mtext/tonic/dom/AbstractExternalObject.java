package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

/**
 * Leaf element that describes an object outside the flowing content, such as the PDF form events
 * or a PDF radio group. Its properties are handed on to the formatted views as they are.
 */
public abstract class AbstractExternalObject<P extends Element, E extends AbstractExternalObject, S extends Style<E>, PC extends ContentElement>
        extends LeafContentElement<P, E, S, PC> {

    protected AbstractExternalObject(P parent) {
        super(parent);
    }

    /**
     * Returns the properties that describe this object.
     */
    public abstract Property[] getPropertyNames();

    /**
     * Returns the value of one of the properties from {@link #getPropertyNames()}.
     */
    public abstract <T> T getProperty(Property<T, ?> property);

    @Override
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        return visitor.visitExternalObjectStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
        return visitor.visitExternalObjectEnd(this, currentResult);
    }
}
