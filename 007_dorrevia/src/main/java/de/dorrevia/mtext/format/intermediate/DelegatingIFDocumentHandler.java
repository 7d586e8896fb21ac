/*
 * Sends intermediate-format document events to several handlers through FOP's
 * AbstractDelegatingIFDocumentHandler and also declares itself group aware.
 */
package de.dorrevia.mtext.format.intermediate;

import java.util.List;

import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFGroupAwareDocumentHandler;
import org.apache.fop.render.intermediate.IFPainter;
import org.apache.fop.render.intermediate.util.AbstractDelegatingIFDocumentHandler;

public class DelegatingIFDocumentHandler extends AbstractDelegatingIFDocumentHandler 
       implements IFDocumentHandler, org.apache.fop.render.intermediate.util.DelegatingIFDocumentHandler, IFGroupAwareDocumentHandler {

    public DelegatingIFDocumentHandler(IFDocumentHandler... handlers) {
        super(handlers);
    }

    @Override
    protected DelegatingIFPainter createPagePainter(List<IFPainter> painters) throws IFException {
        return new DelegatingIFPainter(painters);
    }
}
