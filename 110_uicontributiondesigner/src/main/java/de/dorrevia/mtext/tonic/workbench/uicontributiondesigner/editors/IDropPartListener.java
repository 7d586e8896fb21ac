/*
 * Callback pair with no arguments, named for the start and end of a part drop.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors;

public interface IDropPartListener {
    void performDropStart();
    void performDropEnd();
}
