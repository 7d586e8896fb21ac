/*
 * Renders exactly like TextView and adds nothing of its own.
 */
package de.dorrevia.mtext.editor.view.graf;

import de.dorrevia.mtext.editor.model.graf.GrafObject;

public class ExtraCharView extends TextView {

	public ExtraCharView(GrafObject model) {
		super(model);
	}
}
