/*
 * Single-method callback signalling that the exception list was updated.
 */
package de.dorrevia.mtext.editor.model;

public interface SpellcheckerEngineListener {
    void exceptionListUpdated();
}
