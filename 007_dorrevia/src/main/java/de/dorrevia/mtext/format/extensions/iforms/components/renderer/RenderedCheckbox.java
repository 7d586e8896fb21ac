/*
 * Draws a checkbox as a rectangle filled with the background color. When checked, it adds a cross
 * of two corner-to-corner lines in the component color. The border is drawn last unless its color
 * is Color.NONE, so it lies on top of the fill and the cross.
 */
package de.dorrevia.mtext.format.extensions.iforms.components.renderer;

import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.format.extensions.iforms.components.Checkbox;

public class RenderedCheckbox extends RenderedComponent
{
    public RenderedCheckbox(Checkbox component, FontManager fontManager, int baseX, int baseY,
      boolean absolutePosition, boolean editor)
    {
        super(component, fontManager, baseX, baseY, absolutePosition, editor);
    }

    @Override
    public void draw(Device device)
    {
        if (notDraw())
            return;

        int xPos = getPosX();
        int yPos = getPosY();
        int width = getWidth();
        int height = getHeight();

        if (width <= 0 || height <= 0)
            return;

        device.fillRectangle(mComponent.getBackgroundColor(), BrushStyle.BS_SOLID,
          xPos, yPos, width, height);

        if (((Checkbox)mComponent).isChecked())
        {
            // One line runs from top left to bottom right and the other from bottom left to top
            // right.
            device.drawLine(mComponent.getColor(), xPos, yPos, xPos + width, yPos + height);
            device.drawLine(mComponent.getColor(), xPos, yPos + height, xPos + width, yPos);
        }

        Color borderColor = mComponent.getBorderColor();
        if (!Color.NONE.equals(borderColor))
            device.drawRectangle(borderColor, xPos, yPos, width, height);
    }
}
