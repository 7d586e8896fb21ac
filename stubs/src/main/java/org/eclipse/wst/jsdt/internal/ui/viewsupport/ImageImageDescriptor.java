/*
 * Stand-in for the image descriptor of JSDT UI (org.eclipse.wst.jsdt.ui, which no registry
 * serves) that describes an image already made: it gives that image's data.
 */
package org.eclipse.wst.jsdt.internal.ui.viewsupport;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

public class ImageImageDescriptor extends ImageDescriptor
{
    private final Image fImage;

    public ImageImageDescriptor(Image image)
    {
        fImage = image;
    }

    @Override
    public ImageData getImageData(int zoom)
    {
        return fImage.getImageData(zoom);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj != null && obj.getClass() == ImageImageDescriptor.class && fImage.equals(((ImageImageDescriptor) obj).fImage);
    }

    @Override
    public int hashCode()
    {
        return fImage.hashCode();
    }
}
