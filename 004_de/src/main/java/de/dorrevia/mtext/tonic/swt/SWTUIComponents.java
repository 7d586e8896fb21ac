/*
 * Resolves a file name through this class's class loader and wraps the resulting URL in a JFace
 * image descriptor.
 */
package de.dorrevia.mtext.tonic.swt;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;

public class SWTUIComponents
{
    public static ImageDescriptor getImageDescriptor(final String filename)
    {
        URL resource = SWTUIComponents.class.getClassLoader().getResource(filename);
        ImageDescriptor imageDesc = ImageDescriptor.createFromURL(resource);
        return imageDesc;
    }
}
