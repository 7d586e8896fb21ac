/*
 * A single-method interface whose removeHandler takes no arguments and returns nothing.
 */
package de.dorrevia.mtext.tonic.module;

public interface HandlerRegistration {

    void removeHandler();
}
