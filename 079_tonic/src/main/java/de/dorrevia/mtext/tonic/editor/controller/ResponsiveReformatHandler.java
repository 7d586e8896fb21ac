/*
 * Callback pair: needReformat tests a document width, and handleReformat performs the reformat.
 */
package de.dorrevia.mtext.tonic.editor.controller;

public interface ResponsiveReformatHandler {

    boolean needReformat(int documentWidth);

    void handleReformat();
}
