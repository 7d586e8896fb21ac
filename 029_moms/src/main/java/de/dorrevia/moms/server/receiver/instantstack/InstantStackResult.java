/*
 * Holds the error text of one failed instant stack; ReceiverResult keeps one per target, and
 * getException returns the text typed as Object.
 */
package de.dorrevia.moms.server.receiver.instantstack;

import java.io.Serializable;

public class InstantStackResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String exception;

    public InstantStackResult(String exception) {
        this.exception = exception;
    }

    @Override
    public String toString() {
        return  "Instant stack failed with error " + exception;
    }

    public Object getException() {
        return exception;
    }
}
