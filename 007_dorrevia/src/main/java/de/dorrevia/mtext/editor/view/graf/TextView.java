/*
 * Draws the transformed model's text lines in one drawString call. The call passes position plus
 * offsets, width, line height, start position, rotation and character spacing. ExtraCharView
 * inherits this rendering unchanged.
 */
package de.dorrevia.mtext.editor.view.graf;

import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.graf.GrafObject;
import de.dorrevia.mtext.editor.model.graf.TextObject;
import de.dorrevia.mtext.editor.model.graf.TextStartPosition;

public class TextView extends GrafObjectView {

	public TextView(GrafObject model) {
		super(model);
	}

	public void render(Device device, Rectangle clipRect, int xOffset, int yOffset, boolean wasModified) {

		TextObject model = (TextObject) mTransformedModel;
		if(model != null) {
			int x = model.getPosition().x() + xOffset;
			int y = model.getPosition().y() + yOffset;
			int width = model.getWidth();
			int height = model.getLineHeight();
			TextStartPosition tsp = model.getTSP();
			FontData font = model.getFont();
			// Lines come from the transformed model, the same source isEmpty checks.
			String[] text = getText();
			int rot = model.getRotation();
			int characterSpacing = model.getCharacterSpacing();
			device.drawString(x, y, width, height, tsp, rot, characterSpacing, font, text);
		}
	}

	public String[] getText() {
		TextObject model = (TextObject) mTransformedModel;
		return model.getText();
	}

	/**
	 * A text view is empty, if all lines are empty
	 * @return true, if all lines are empty, else false
	 */
	@Override
	public boolean isEmpty() {
		// A text with no lines counts as empty, and so does a text whose every line is an empty
		// string; one nonblank line makes it non-empty.
		String[] text = getText();
		for(int i = 0; i < text.length; i++) {
			if(!text[i].isEmpty()) {
				return false;
			}
		}
		return true;
	}
}
