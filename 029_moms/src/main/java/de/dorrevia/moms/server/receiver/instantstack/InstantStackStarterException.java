/*
 * Extension exception carrying only a message; sendDocument declares it, and the logging delegate
 * logs it with the false argument.
 */
package de.dorrevia.moms.server.receiver.instantstack;

import de.dorrevia.extension.ExtensionException;

public class InstantStackStarterException extends ExtensionException {

    private static final long serialVersionUID = 1L;

    public InstantStackStarterException(String msg) {
        super(msg);
    }
}
