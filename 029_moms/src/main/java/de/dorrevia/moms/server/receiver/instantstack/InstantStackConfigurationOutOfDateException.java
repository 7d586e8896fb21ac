/*
 * Checked exception with no message that carries a MtextResourceStoreState. Receiver.sendDocument
 * declares it, and the logging delegate passes it on without logging.
 */
package de.dorrevia.moms.server.receiver.instantstack;

import de.dorrevia.moms.MtextResourceStoreState;

public class InstantStackConfigurationOutOfDateException extends Exception {

    private static final long serialVersionUID = 1L;

    private MtextResourceStoreState mtextResourceStoreState;

    public InstantStackConfigurationOutOfDateException(MtextResourceStoreState mtextResourceStoreState) {
        this.mtextResourceStoreState = mtextResourceStoreState;
    }

    public MtextResourceStoreState getMtextResourceStoreState() {
        return mtextResourceStoreState;
    }
}
