/*
 * Saves a root by having its syntax element update itself against a new, empty map.
 */
package de.dorrevia.mtext.workbench.forms.model;

import java.util.HashMap;

public class MGrafObjectWriter {

	public void save(DesignerObjectRoot element) {
		HashMap context = new HashMap();
		element.getElement().update(context);
	}

}
