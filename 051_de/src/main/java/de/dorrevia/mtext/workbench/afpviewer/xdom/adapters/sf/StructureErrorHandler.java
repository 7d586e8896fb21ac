/*
 * Receives structure errors, each with an ID, the offending object and a throwable, plus the
 * current parent node.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf;

import de.dorrevia.mtext.afpbox.dom.AFPNode;

public interface StructureErrorHandler {

    void setCurrentParentSF(AFPNode currentParentSF);

    void handleStructureError(String errorID, Object errorObject, Throwable e);
}
