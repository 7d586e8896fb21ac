package de.dorrevia.mtext.util.gui;

public interface IWizardPanelResultProvider {
  /**
   * The result is typed only by the marker interface IWizardPanelResult.
   */
  IWizardPanelResult getResult();

  /**
   * Returns true, if the actual input into the wizard-panelcan be made
   * and could lead to the next step, that is enables the next button.
   * Instead, if this method returns false, the wizard buttons will be disabled.
   * @return True, if the passed result is valid, otherwise false.
   */
  boolean isResultValid();
}
