/*
 * Draws a form signature's frame: after the base-class visibility check and a check for a positive
 * size, it fills the background and outlines the border. This happens only when the signature is
 * opaque or is rendered for the editor. Nothing else, such as text, is drawn here.
 */
package de.dorrevia.mtext.format.extensions.iforms.components.renderer;

import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.format.extensions.iforms.components.FormSignature;

public class RenderedSignature extends RenderedComponent {

	public RenderedSignature(FormSignature component, FontManager fontManager, int baseX, int baseY,
			boolean absolutePosition, boolean editor) {
		super(component, fontManager, baseX, baseY, absolutePosition, editor);
	}


	@Override
	public void draw(Device device) {
		// Returns before any position or size lookup when the base class reports that the
		// component should not be drawn.
		if (notDraw()) {
			return;
		}
		int xPos = getPosX();
		int yPos = getPosY();
		int width  = getWidth();
		int height = getHeight(); 

		// A zero or negative width or height leaves nothing to paint, so the method returns before
		// the cast and before touching the device.
		if (width <= 0 || height <= 0) {
			return;
		}

		FormSignature signature = (FormSignature)mComponent;
		boolean isTransparent = signature.isTransparent();
		
		// Draw background rectangle (skipped for transparent signatures outside the editor)
		if ((!isTransparent) || mEditor) {
			if (mComponent.getBackgroundColor() != null) {
				// A null background color means no fill, but the border check below still runs.
				device.fillRectangle(mComponent.getBackgroundColor(), BrushStyle.BS_SOLID, 
				                     xPos, yPos, width, height);
			}
			Color c = mComponent.getBorderColor();
			// A border color equal to Color.NONE skips the outline; otherwise the outline is drawn
			// after the fill so it stays visible on top.
			if (!Color.NONE.equals(c)) {
				device.drawRectangle(c, xPos, yPos, width, height);
			}
		}
		else {
			return;
		}
	}

}
