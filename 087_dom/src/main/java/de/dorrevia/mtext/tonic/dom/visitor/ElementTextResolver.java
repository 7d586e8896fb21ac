/*
 * Builds the plain text of an element tree by appending each span's text as produced for one part
 * instance. The platform line separator goes in front of every paragraph after the first non-empty
 * text, so the result never starts with a separator. For example, paragraphs "A" and "B" give "A",
 * the separator, then "B". Each resolve call starts a new builder.
 */
package de.dorrevia.mtext.tonic.dom.visitor;

import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

import java.util.Map;

public class ElementTextResolver extends DOMVisitorAdapter {

    private StringBuilder mBuilder;

    private AbstractPartInstance mInstance;

    public ElementTextResolver() {
        // This constructor passes false and no PartInstancePath to the superclass. The other
        // constructor passes its flag and a fresh path.
        super(false, null);
    }

    public ElementTextResolver(boolean visitPartInstances) {
        super(visitPartInstances, new PartInstancePath());
    }

    public String resolve(Element root, AbstractPartInstance instance) {
        if (root != null) {
            reset();
            mInstance = instance;
            try {
                root.accept(this, null);
            } catch (DOMVisitorException ex) {
                // A visitor exception yields null rather than the partial text gathered so far,
                // and a null root gives null as well.
                return null;
            }
            return mBuilder.toString();
        } else {
            return null;
        }
    }

    @Override
    public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
        mBuilder.append(element.getText(mInstance));
        return super.visitSpanStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException {
        if (mBuilder.length() != 0) {
            mBuilder.append(System.getProperty("line.separator", "\n"));
        }
        return super.visitParStart(element, userData);
    }

    protected void reset() {
        mBuilder = new StringBuilder();
    }
}
