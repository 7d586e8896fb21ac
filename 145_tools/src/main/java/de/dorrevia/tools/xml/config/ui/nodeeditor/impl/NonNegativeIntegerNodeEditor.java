/*
 * Integer node editor whose default minimum valid value is 0; a minValue parameter still overrides
 * it.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

public class NonNegativeIntegerNodeEditor extends IntegerNodeEditor {

	/**
	 * overwrite default {@link NumberNodeEditor#getDefaultMinValue()}
	 */
	@Override
	protected int getDefaultMinValue() {
		return 0;
	}
}
