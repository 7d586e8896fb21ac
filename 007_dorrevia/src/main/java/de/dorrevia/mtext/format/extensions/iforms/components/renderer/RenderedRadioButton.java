/*
 * Draws a radio button as a circle or, when its print representation is RECTANGLE, as a rectangle.
 * The representation is either passed to the constructor or looked up from the radio group with
 * the button's group id. If none is found it stays null and the round shape is used. The checked
 * state draws a filled dot or, for the rectangle, a cross. A border follows unless its color is
 * Color.NONE.
 */
package de.dorrevia.mtext.format.extensions.iforms.components.renderer;

import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.editor.model.FormFieldGroup;
import de.dorrevia.mtext.format.FormFieldProperty;
import de.dorrevia.mtext.format.extensions.iforms.components.RadioButton;
import de.dorrevia.mtext.format.extensions.iforms.components.RadioGroup;

public class RenderedRadioButton extends RenderedComponent
{
    private FormFieldProperty.PrintRepresentation mPrintRepresentation;

    public RenderedRadioButton(FormFieldGroup container, RadioButton component, FontManager fontManager, int baseX, int baseY, boolean absoluteX, boolean editor)
    {
        super(component, fontManager, baseX, baseY, absoluteX, editor);

        if (container != null && component.getGroupId() != null)
        {
            RadioGroup radioGroup = container.getRadioGroup(component.getGroupId());
            if (radioGroup != null)
                mPrintRepresentation = radioGroup.getPrintRepresentation();
        }
    }

    public RenderedRadioButton(RadioButton component, FontManager fontManager, int baseX, int baseY, boolean absoluteX, boolean editor, FormFieldProperty.PrintRepresentation printRepresentation)
    {
        super(component, fontManager, baseX, baseY, absoluteX, editor);
        mPrintRepresentation = printRepresentation;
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

        boolean rectangularShape = mPrintRepresentation != null && FormFieldProperty.PrintRepresentation.RECTANGLE.equals(mPrintRepresentation);
        if (rectangularShape)
            device.fillRectangle(mComponent.getBackgroundColor(), BrushStyle.BS_SOLID, xPos, yPos, width, height);
        else
            device.fillEllipse(mComponent.getBackgroundColor(), BrushStyle.BS_SOLID, xPos, yPos, width, height);

        if (((RadioButton)mComponent).isChecked())
        {
            // The dot is half the width and offset by a quarter of it on both axes: width 12000
            // gives a 6000 dot starting 3000 in. Only the width is used, so the dot is centered
            // only when the box is square.
            double radius = width;
            double radiusFilled = width / 2d;
            int start = (int) ((radius - radiusFilled)/ 2d);

            if (rectangularShape)
            {
                device.drawLine(mComponent.getColor(), xPos, yPos, xPos + width, yPos + height);
                device.drawLine(mComponent.getColor(), xPos, yPos + height, xPos + width, yPos);
            }
            else
            {
                device.fillEllipse(mComponent.getColor(), BrushStyle.BS_SOLID, start + xPos, start + yPos,
                  (int) radiusFilled, (int) radiusFilled);
            }
        }

        Color borderColor = mComponent.getBorderColor();
        if (!Color.NONE.equals(borderColor))
        {
            // The border is drawn with a solid pen at DEFAULT_LINE_WIDTH, in the same shape as the
            // fill.
            if (rectangularShape)
                device.drawRectangle(borderColor, PenStyle.PS_SOLID, DEFAULT_LINE_WIDTH, xPos, yPos, width, height);
            else
                device.drawEllipse(borderColor, PenStyle.PS_SOLID, DEFAULT_LINE_WIDTH, xPos, yPos, width, height);
        }
    }
}
