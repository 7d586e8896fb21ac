/*
 * A Values list of colours: getColor casts an entry back to Color, and format writes nothing for
 * null and sends any other entry through AtomMTextSyntax.formatColor.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Color;

public class ColorValues extends Values {

	public ColorValues(Color[] colors) {
		super(colors);
	}

	public Color getColor(int index) {
		return (Color) get(index);
	}

	@Override
	protected String format(Object value) {
		return (value == null) ? "" : AtomMTextSyntax.formatColor(//$NON-NLS-1$
				(Color) value, ""); //$NON-NLS-1$
	}
}
