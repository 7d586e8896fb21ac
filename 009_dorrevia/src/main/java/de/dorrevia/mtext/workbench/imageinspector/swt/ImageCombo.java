package de.dorrevia.mtext.workbench.imageinspector.swt;

import de.dorrevia.mtext.workbench.common.swt.IconTextCombo;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * A combo whose items carry an image: the common plug-in's {@link IconTextCombo} with the
 * image-first calls that {@link ColorCombo} makes.
 */
public class ImageCombo extends IconTextCombo
{
    public ImageCombo(Composite parent, int style)
    {
        super(parent, style, false);
    }

    public void add(Image image, String text)
    {
        add(text, image);
    }

    /** Removes every item and clears the selection. */
    public void removeAll()
    {
        setItems(new String[0], null);
    }
}
