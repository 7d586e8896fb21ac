package de.dorrevia.mtext.util.gui;

/**
 * An exception to report an attempt to display a Panel that has not been
 * registered with the wizard.
 */
public class WizardPanelNotFoundException extends RuntimeException {
}
