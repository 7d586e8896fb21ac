/*
 * Carries two flags for an interpreter extension, one for persisting the interpreted document and
 * one for taking the Mcj from the current stack run only. Its scheduling answers are fixed:
 * parallel runs allowed, no new pass, and the single event code 2 in a freshly built array.
 */
package de.dorrevia.moms.configuration.extension.stack;

import java.io.Serializable;

public class InterpreterExtensionConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean persistInterpretedDocument;
    private boolean takeMcjFromCurrentStackRunOnly;

    public boolean isPersistInterpretedDocument() {
        return persistInterpretedDocument;
    }

    public void setPersistInterpretedDocument(boolean persistInterpretedDocument) {
        this.persistInterpretedDocument = persistInterpretedDocument;
    }

    public boolean isTakeMcjFromCurrentStackRunOnly() {
        return takeMcjFromCurrentStackRunOnly;
    }

    public void setTakeMcjFromCurrentStackRunOnly(boolean takeMcjFromCurrentStackRunOnly) {
        this.takeMcjFromCurrentStackRunOnly = takeMcjFromCurrentStackRunOnly;
    }

    public boolean canRunParallel() {
        return true;
    }

    public boolean executeInNewPass() {
        return false;
    }

    public boolean executeNextExtensionInNewPass() {
        return false;
    }

    public int[] getEventsToCall() {
        return new int[]{2};
    }
}
