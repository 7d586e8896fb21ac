/*
 * Draws a combobox: background and border, then the default value as one line of left-aligned
 * text. In editor mode it also draws a gray strip with a white downward triangle at the right
 * edge. When built with the description flag, the displayed text is swapped for the description at
 * the index of the matching value.
 */
package de.dorrevia.mtext.format.extensions.iforms.components.renderer;

import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.editor.model.graf.TextStartPosition;
import de.dorrevia.mtext.format.extensions.iforms.components.Combobox;

import java.util.Arrays;

public class RenderedCombobox extends RenderedComponent
{
   private static final int DEFAULT_CHARACTER_SPACING = 0;

   /**
    * When true, the matching description is shown instead of the raw default value.
    */
   private final boolean mUseComboboxDescription;

   public RenderedCombobox(Combobox component, FontManager fontManager, int baseX, int baseY,
                           boolean absolutePosition, boolean editor, boolean useComboboxDescription)
   {
      super(component, fontManager, baseX, baseY, absolutePosition, editor);
      mUseComboboxDescription = useComboboxDescription;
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

      Combobox combobox = (Combobox) mComponent;

      if (mComponent.getBackgroundColor() != null)
         device.fillRectangle(mComponent.getBackgroundColor(), BrushStyle.BS_SOLID,
                              xPos, yPos, width, height);

      Color borderColor = mComponent.getBorderColor();
      if (!Color.NONE.equals(borderColor))
         device.drawRectangle(borderColor, xPos, yPos, width, height);

      if (hasFontManager())
      {
         // A null default becomes empty, and each two-character sequence backslash-n becomes a
         // space so the text stays on one line.
         String text = combobox.getDefaultValue() == null ? "" : combobox.getDefaultValue().replace("\\n", " ");
         if (mUseComboboxDescription)
         {
            String[] values = combobox.getValues();
            String[] descriptions = combobox.getDescriptions();
            // indexOf gives -1 when no value matches, and a description is used only if one exists
            // at that index. Example: values {a,b}, descriptions {A} and default b give index 1,
            // so b is kept.
            int index = Arrays.asList(values).indexOf(text);
            if (descriptions != null && index != -1 && index < descriptions.length)
               text = descriptions[index];
         }

         int clipX = xPos > 0 ? 0 : xPos;
         int clipY = yPos > 0 ? 0 : yPos;
         int clipW = xPos > 0 ? xPos + width : width;
         int clipH = yPos > 0 ? yPos + height : height;
         device.pushClipRect(clipX, clipY, clipW, clipH);

         // The fitting width leaves out the left margin and the arrow strip, which is 7000 wide.
         FontData font = getFont(combobox.getFont(), combobox.getColor(), text, width - TEXT_MARGIN - ARROW_SIZE * 2);

         int textPosX = TEXT_MARGIN + xPos;
         int textPosY = yPos + height / 2 - font.getCharHeight('A') / 2;
         device.drawString(textPosX, textPosY, 0, height, new TextStartPosition('L', 'U'), 0, DEFAULT_CHARACTER_SPACING,
                           font, new String[]{text}, new Rectangle(xPos, yPos, width, height));
         device.popClipRect();
      }

      if (mEditor)
      {
         // The strip is ARROW_SIZE*2 wide at the right edge and is drawn after the text, so it
         // covers text that runs into it.
         device.fillRectangle(Color.GRAY, BrushStyle.BS_SOLID,
                              xPos + width - ARROW_SIZE * 2, yPos, ARROW_SIZE * 2, height);

         int distanceX = ARROW_SIZE / 2;
         // This is the height of an equilateral triangle with side 2*distanceX; for ARROW_SIZE
         // 3500 it is sqrt(3500^2 - 1750^2), which rounds to 3031.
         int arrowHeight = (int) Math.round(Math.sqrt(Math.pow(distanceX * 2, 2) - Math.pow(distanceX, 2)));
         int distanceY = (height - arrowHeight) / 2;
         // The points are top left, bottom tip and top right, so the triangle points down. It
         // spans 5250 to 1750 from the right edge, centered in the 7000 strip.
         device.fillPolygon(Color.WHITE,
                            new int[]{xPos + width - 3 * distanceX, xPos + width - 2 * distanceX, xPos + width - distanceX},
                            new int[]{yPos + distanceY, yPos + distanceY + arrowHeight, yPos + distanceY});
      }
   }
}
