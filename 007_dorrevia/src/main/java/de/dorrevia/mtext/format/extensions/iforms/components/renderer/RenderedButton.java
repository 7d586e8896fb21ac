/*
 * Draws a form button onto a Device. Unless the button is transparent, it fills the background and
 * outlines the border. It then draws the button's value, vertically centered and horizontally
 * centered while it fits, inside a pushed clip rectangle that is popped afterwards. The font comes
 * from RenderedComponent.getFont, fitted to the width less 4000.
 */
package de.dorrevia.mtext.format.extensions.iforms.components.renderer;

import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.editor.model.graf.TextStartPosition;
import de.dorrevia.mtext.format.extensions.iforms.components.Button;

public class RenderedButton extends RenderedComponent
{
    private static final int DEFAULT_CHARACTER_SPACING = 0;

    public RenderedButton(Button component, FontManager fontManager, int baseX, int baseY,
      boolean absolutePosition, boolean editor)
    {
        super(component, fontManager, baseX, baseY, absolutePosition, editor);
    }

    @Override
    public void draw(Device device)
    {
        // Hidden buttons are skipped outside the editor, and a zero or negative size draws
        // nothing.
        if (notDraw())
            return;

        int xPos = getPosX();
        int yPos = getPosY();
        int width = getWidth();
        int height = getHeight();

        if (width <= 0 || height <= 0)
            return;

        Button button = (Button)mComponent;

        if (!button.isTransparent())
        {
            if (mComponent.getBackgroundColor() != null)
                device.fillRectangle(mComponent.getBackgroundColor(), BrushStyle.BS_SOLID,
                  xPos, yPos, width, height);

            Color borderColor = mComponent.getBorderColor();
            if (!Color.NONE.equals(borderColor))
                device.drawRectangle(borderColor, xPos, yPos, width, height);
        }

        String text = button.getValue();
        if (hasFontManager() && text != null)
        {
            // The clip starts at the origin when the position is positive and reaches the far
            // edge; otherwise it starts at the position itself. For example, x 5000 and width
            // 10000 give clip x 0 and width 15000.
            int clipX = xPos > 0 ? 0 : xPos;
            int clipY = yPos > 0 ? 0 : yPos;
            int clipW = xPos > 0 ? xPos + width : width;
            int clipH = yPos > 0 ? yPos + height : height;
            device.pushClipRect(clipX, clipY, clipW, clipH);

            // This call may write point size and color into the button's own FontInformation; the
            // 4000 leaves spare room when a size is fitted.
            FontData font = getFont(button.getFont(), button.getColor(), text, width - 4000);

            // The text is centered vertically using half the height of 'A'.
            int textPosY = yPos + height / 2 - font.getCharHeight('A') / 2;
            int stringWidth = font.getStringWidth(text);

            int textPosX = width / 2 - stringWidth / 2;
            // When the text is wider than the button, the start offset becomes the full overflow
            // and leading characters are dropped until it is no longer negative. Example: width
            // 10000 and text width 14000 give -4000. Characters are then removed until their widths
            // add up to at least 4000, so the tail of the text is shown.
            if (textPosX < 0)
            {
                textPosX = width - stringWidth;
                int idx = 0;
                while (textPosX < 0 && idx < text.length())
                {
                    textPosX += font.getCharWidth(text.charAt(idx));
                    idx++;
                }

                text = text.substring(idx);
            }
            // The offset so far is relative to the button, so the button's x is added last.
            textPosX = textPosX + xPos;
            device.drawString(textPosX, textPosY, 0, height, new TextStartPosition('L', 'U'), 0, DEFAULT_CHARACTER_SPACING,
              font, new String[]{text}, new Rectangle(textPosX, textPosY, width, height));
            device.popClipRect();
        }
    }
}
