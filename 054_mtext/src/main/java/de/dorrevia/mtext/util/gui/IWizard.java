package de.dorrevia.mtext.util.gui;

import java.beans.PropertyChangeEvent;

/**
 * Lets wizard panels report changes and ask whether input must be validated before navigation.
 */
public interface IWizard {
  /**
   * Sents a propery change event, which could be used to dectect
   * i. e. the selection inside a table, and make some buttons
   * available after that, without force continously validating
   * the whole wizard.
   * @param pce The property change event to send.
   */
  void propertyChanged(PropertyChangeEvent pce);

  /**
   * Returns true, if the current page input should be validated
   * before going to the next page or finishing the wizard.
   * This is helpful for the wizard button handling, i. g. if the
   * next button should be made available
   * @return True, if validation is requested, otherwise false.
   */
  boolean isValidationRequested();
}
