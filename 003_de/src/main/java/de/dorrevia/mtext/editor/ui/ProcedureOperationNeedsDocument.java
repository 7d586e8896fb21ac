/*
 * An interpreter exception that builds its own two messages. One is an English internal text
 * ending in the command. The other is a localized text from the UI resource key
 * ERROR_DOCUMENT_REQUIRED, formatted with the same command.
 */
package de.dorrevia.mtext.editor.ui;

public class ProcedureOperationNeedsDocument extends
        ProcedureInterpretException {

    private static final String ERROR_MESSAGE = "The command must be performed in a document: ";

    private static final long serialVersionUID = -8604671187415336044L;

    ProcedureOperationNeedsDocument(String commandLine) {
        super(ERROR_MESSAGE + commandLine, UI.getInstance().formatMessage(
                        "ERROR_DOCUMENT_REQUIRED", commandLine), commandLine);
    }

    /**
     * Without a command the placeholder <cmd> fills both messages, and the two-argument super
     * constructor is used, so no command line is passed on.
     */
    ProcedureOperationNeedsDocument() {
        super(ERROR_MESSAGE + "<cmd>", UI.getInstance().formatMessage(
                        "ERROR_DOCUMENT_REQUIRED", "<cmd>"));

    }
}
