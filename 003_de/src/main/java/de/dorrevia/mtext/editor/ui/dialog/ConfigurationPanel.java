package de.dorrevia.mtext.editor.ui.dialog;

/**
 * Interface for all panels in the configuration dialog
 */
public interface ConfigurationPanel extends DialogPanel {
	/**
	 * Sets the object that will be edited in the panel.
	 *
	 * @param opt Object to be edited in the panel
	 */
	void setOptions(OptionList opt);

	/**
	 * Returns the object currently edited in the panel
	 *
	 * @return Object currently edited in the panel
	 */
	OptionList getOptions();
}
