package org.apache.fop.render.intermediate.util;

import org.apache.fop.render.intermediate.IFDocumentHandler;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * a document handler that hands its events on to other handlers.
 */
public interface DelegatingIFDocumentHandler {

    /** @return the handler that the events go to first (the handler itself if it has none) */
    IFDocumentHandler getDelegateHandler();
}
