package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Layer;
import de.dorrevia.mtext.editor.device.Renderable;
import de.dorrevia.mtext.editor.model.ImageInfo;
import de.dorrevia.mtext.editor.view.graf.Transformable;

/**
 * Base for image contents that sit at the origin of their own coordinate space and take their size
 * from the ImageInfo. Subclasses supply the actual rendering and the layer.
 */
public abstract class ImageContentView implements Transformable, Renderable {

    protected ImageInfo mImage;

    protected ImageContentView(ImageInfo image) {
        mImage = image;
    }

    /** {@inheritDoc} */
    public int getPosX()
    {
        return 0;
    }
    
    /** {@inheritDoc} */
    public int getPosY()
    {
        return 0;
    }
    
    /** {@inheritDoc}*/
    public int getWidth()
    {
        // Width and height read the image size on every call rather than caching it.
        return mImage.getImageSize().getX();
    }

    /** {@inheritDoc}*/
    public int getHeight()
    {
        return mImage.getImageSize().getY();
    }
    
    public ImageInfo getImageInfo()
    {
        return mImage;
    }
    
    /**
     * Reformatting and position changes are no-ops here, so a subclass that needs layout work must
     * override them.
     */
    public void reformat(FormattedState state)
    {
    }
    
    /** {@inheritDoc} */
    @Override
    public void positionChanged(Device device, int x, int y)
    {
    }
    
    /** {@inheritDoc} */
    @Override
    public Layer getBackgroundLayer()
    {
        // The background goes on the same layer that getLayer returns for the content.
        return getLayer();
    }

}
