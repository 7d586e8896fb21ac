package de.dorrevia.mtext.workbench.imageinspector.swt;

import java.awt.Color;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * Combo renderer that displays color swatches to side
 * of the text.
 */
public class ColorCombo extends ImageCombo 
{
    public ColorCombo(Composite parent) 
    {
        super(parent, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
    }

    @Override
    public void removeAll() 
    {
        super.removeAll();
    }

    /**
     * Adds a color to the combo
     * 
     * @param color color (may be <code>null</code>)
     * @param text text to display
     */
    public void add(Color color, String text) 
    {
        // Resolve/generate color image
        Image image = null;
        // A null color adds no image, so the entry shows only its text.
        if (color != null) 
        {
            // The image is shared through the JFace image registry, so every entry of the same
            // color uses one image, which the combo must not dispose.
            image = SWTImageUtil.getColorImage(color);
        }

        // Add to combo
        super.add(image, text);
    }
}
