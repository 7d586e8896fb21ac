/*
 * Declares the text-font property group: one Font-typed Property with trailing number 208, and an
 * array holding it.
 */
package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;

public interface TextFontProperties {
	String ID = "TextFontPropertyGroup";

	Property<Font, TextFontPropertyGroup> FONT = new Property<>(ID, "TextFont.FONT",
			Font.class, null, "Font", null, 208);

	@SuppressWarnings("rawtypes")
	Property[] ALL = { FONT };
}
