package de.dorrevia.mtext.tonic.format.intermediate;

import java.util.List;

import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFPainter;
import org.apache.fop.render.intermediate.util.AbstractDelegatingIFDocumentHandler;

/**
 * Delegates to multiple {@link IFDocumentHandler} instances for implementing an {@link IFDocumentHandler}.
 */
public class DelegatingIFDocumentHandler extends AbstractDelegatingIFDocumentHandler {

    /**
     * Creates a new instance.
     *
     * @param delegates the delegates
     */
    public DelegatingIFDocumentHandler(IFDocumentHandler... delegates) {
        super(delegates);
    }

    /**
     * Called with the painters of the delegates for a page; combining them into one painter sends
     * each page drawing call to every one of them.
     */
    @Override
    protected IFPainter createPagePainter(List<IFPainter> pagePainters) throws IFException {
        return new DelegatingIFPainter(pagePainters);
    }
}
