/*
 * Describes a property whose value is shown in a property sheet with a swatch of a NamedColor's
 * color as its icon.
 */
package de.dorrevia.mtext.workbench.imageinspector.editors;

import de.dorrevia.mtext.workbench.imageinspector.swt.SWTImageUtil;

import java.awt.Color;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * A property descriptor for a {@link NamedColor}
 */
public class NamedColorPropertyDescriptor extends PropertyDescriptor
{
    public NamedColorPropertyDescriptor(Object id, String displayName)
    {
        super(id, displayName);
    }

    public ILabelProvider getLabelProvider()
    {
        // A new provider is created on every call.
        return new NamedColorLabelProvider();
    }
    
    private static class NamedColorLabelProvider extends LabelProvider
    {
        public Image getImage(Object element)
        {
            // Values other than NamedColor get no icon; their text comes from LabelProvider's
            // default.
            if (element instanceof NamedColor)
            {
                Color color = ((NamedColor)element).getColor();
                
                // The swatch is built from the wrapped AWT color.
                return SWTImageUtil.getColorImage(color);
            }
            else
            {
                return null;
            }
        }
    }
}
