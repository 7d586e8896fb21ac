package de.dorrevia.mtext.util.gui;

/**
 * Declares no methods; implementations carry their panel's data.
 */
public interface IWizardPanelResult {
  // marker interface for the result of a wizard panel,
  // as returned by IWizardPanelResultProvider.getResult()
}
