/*
 * Reports failures to the user, either from a caught exception or from a plain message.
 */
package de.dorrevia.mtext.tonic.editor.controller;

public interface RuntimeErrorHandler {

    void showExceptionDialog(Exception e);

    void showErrorDialog(String message);
}
