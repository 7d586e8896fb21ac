/*
 * An exception type that carries an internal message, a localized message and, optionally, the
 * command line and a cause. Each constructor passes its arguments unchanged to
 * ProcedureInterpretException. It adds no state of its own, so catchers can tell it apart only by
 * its type.
 */
package de.dorrevia.mtext.editor.ui;

public class ProcedureNotFoundException extends ProcedureInterpretException {

    private static final long serialVersionUID = 7754792548362550234L;

    public ProcedureNotFoundException(String internalMessage,
            String localizedMessage) {
        super(internalMessage, localizedMessage);
    }

    public ProcedureNotFoundException(String internalMessage,
            String localizedMessage, String commandLine) {
        super(internalMessage, localizedMessage, commandLine);
    }

    public ProcedureNotFoundException(String internalMessage,
            String localizedMessage, String commandLine, Throwable cause) {
        super(internalMessage, localizedMessage, commandLine, cause);
    }

}
