package de.dorrevia.tools.xml.config.ui.nodeeditor;

/**
 * What the returned string holds is left to each implementation.
 */
public interface IButton {
	/**
	 * Fuehrt eine Aktion aus
	 */
	public String pressButton();

}
