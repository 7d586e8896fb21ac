package de.dorrevia.mtext.tonic.format.intermediate;

import java.util.Collection;

import org.apache.fop.render.intermediate.IFPainter;
import org.apache.fop.render.intermediate.util.AbstractDelegatingIFPainter;

/**
 * Delegates to a number of IFPainters.
 */
public class DelegatingIFPainter extends AbstractDelegatingIFPainter {

    /**
     * @param delegates the delegates to use
     */
    public DelegatingIFPainter(IFPainter... delegates) {
        super(delegates);
    }

    /**
     * @param delegates the delegates to use
     */
    public DelegatingIFPainter(Collection<IFPainter> delegates) {
        // DelegatingIFDocumentHandler uses this collection form for the painters of a page.
        super(delegates);
    }

}
