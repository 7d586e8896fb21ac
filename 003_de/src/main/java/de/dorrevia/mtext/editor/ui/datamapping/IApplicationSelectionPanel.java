package de.dorrevia.mtext.editor.ui.datamapping;

import de.dorrevia.mtext.editor.ui.dialog.DataMappingUIOptions;
import de.dorrevia.mtext.util.gui.IWizardPanelResultProvider;

/**
 * A wizard panel whose state round-trips through DataMappingUIOptions. loadOptions fills the
 * panel, and setOptions writes its current inputs back.
 */
public interface IApplicationSelectionPanel extends IWizardPanelResultProvider
{

  /**
   * A finish is enabled if the panel inputs are valid
   */
  boolean isFinishEnabled();

  /**
   * A continue is enabled if additional screens are valid
   */
  boolean isContinueEnabled();

  /**
   * Load the options into the panel
   */
  void loadOptions(DataMappingUIOptions options);

  /**
   * Store the current data from the panel into options
   */
  void setOptions(DataMappingUIOptions options);

}
