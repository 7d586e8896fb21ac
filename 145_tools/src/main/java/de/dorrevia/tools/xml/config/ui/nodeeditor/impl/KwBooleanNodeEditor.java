/*
 * Makes the INI wrapper editor use the "IniBoolean" sub-editor for plain values.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

public class KwBooleanNodeEditor extends KwIniBaseNodeEditor {

	@Override
	protected String getSubEditorId() {
		return "IniBoolean";
	}

}
