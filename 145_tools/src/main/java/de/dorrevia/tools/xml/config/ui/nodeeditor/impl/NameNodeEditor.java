/*
 * Restricts names to a letter, underscore or colon followed by characters other than a space.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

public class NameNodeEditor extends StringNodeEditor {
	
	@Override
	protected String getDefaultPatternText() {
		return "([a-zA-Z_:])([^ ])*";
	}
}
