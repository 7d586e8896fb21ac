/*
 * Draws a dialog's background image as a draw2d freeform layer. setImage(String, ImagePosition)
 * resolves the named image resource through the ModelDialogFactoryProvider, which has to be set
 * beforehand, creates an SWT Image from it and triggers a repaint. paintFigure then draws the
 * image in one of three ways: stretched over the bounds, tiled from the origin, or centered. The
 * layer owns its current image, and both replacing it through setImage(Image) and calling
 * disposeResources dispose the old one.
 */
package de.dorrevia.mtext.workbench.modeldesigner.editor;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.ImagePosition;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IImageResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;

import java.io.InputStream;

import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/** figure to draw the background image of the dialog. */
public class BackgroundImageLayer extends FreeformLayer
{
    /**
     * the image.
     *
     */
    private Image mImage;

    /**
     * the image position.
     */
    private ImagePosition mImagePosition;

    /** used to load the image. */
    private ModelDialogFactoryProvider mModelDialogFactoryProvider;

    /** constructor. */
    public BackgroundImageLayer()
    {
        setLayoutManager(new FreeformLayout());
        // The 5-pixel margin border insets the layer's client area on every side.
        setBorder(new MarginBorder(5));
    }

    /**
     * {@inheritDoc}
     *
     * @see org.eclipse.draw2d.Figure#paintFigure(org.eclipse.draw2d.Graphics)
     */
    @Override
    protected void paintFigure(Graphics graphics)
    {
        if (getImage() != null)
        {
            // available bounds
            Rectangle targetRect = getBounds().getCopy();

            // image bounds should be smaller or equal to available bounds
            // (expect of "stretched image");
            org.eclipse.swt.graphics.Rectangle imgBox = getImage().getBounds();
            // For the stretched position targetRect keeps the full layer bounds, so the image is
            // scaled to fill them; every other position draws the image at its natural size.
            if (!ImagePosition.STRETCHED.equals(mImagePosition))
            {
                if (ImagePosition.TILED.equals(mImagePosition))
                {
                    targetRect.setLocation(0, 0);
                    targetRect.setSize(imgBox.width, imgBox.height);
                }
                else
                {
                    // The centered case also covers a null or unknown position. Offsets come from
                    // width and height alone, relative to 0,0. For example, 400x300 bounds and a
                    // 100x50 image give x = 200 - 50 = 150 and y = 150 - 25 = 125.
                    targetRect.setLocation(
                            (targetRect.width / 2) - (imgBox.width / 2),
                            (targetRect.height / 2) - (imgBox.height / 2));
                    targetRect.setSize(imgBox.width, imgBox.height);
                }
            }
            // Draws the first copy by mapping the whole source image into targetRect, scaled only
            // in the stretched case.
            graphics.drawImage(getImage(), 0, 0, imgBox.width, imgBox.height,
                    targetRect.x, targetRect.y, targetRect.width,
                    targetRect.height);

            // draw the image tiled
            if (ImagePosition.TILED.equals(mImagePosition))
            {
                // Tiling starts again from the full bounds. The first row begins at x =
                // imgBox.width because the tile at 0,0 was drawn above, and later rows reset x to
                // 0. For a 250-wide layer and a 100-wide image, row one adds tiles at 100 and 200,
                // and every later row has tiles at 0, 100 and 200.
                targetRect = getBounds().getCopy();
                int x = imgBox.width;
                int y = 0;
                while (y < targetRect.height)
                {
                    while (x < targetRect.width)
                    {
                        graphics.drawImage(getImage(), 0, 0, imgBox.width,
                                imgBox.height, x, y, imgBox.width,
                                imgBox.height);

                        x += imgBox.width;
                    }
                    x = 0;
                    y += imgBox.height;
                }
            }
        }
        super.paintFigure(graphics);
    }

    /**
     * @return the image
     */
    public Image getImage()
    {
        return mImage;
    }

    /**
     * @param pImage
     *            the image to set
     */
    public void setImage(Image pImage)
    {
        // The previous image is disposed before it is replaced, since the layer owns the SWT
        // resource; an image passed in earlier must not be used after it has been replaced.
        if (mImage != null)
        {
            mImage.dispose();
        }
        mImage = pImage;
    }

    /**
     * Loads the specified image.
     *
     * @param pImage
     *            the source definition of the image (image resource).
     * @param pImagePosition
     *            where the image should be drawn
     */
    public void setImage(String pImage, ImagePosition pImagePosition)
    {
        try
        {
            // The position is stored even when no image loads, so it applies to whatever image is
            // set next.
            mImagePosition = pImagePosition;
            // Without a provider, or with a null or empty name, the current image is cleared
            // instead of loaded.
            if (mModelDialogFactoryProvider != null && pImage != null
                    && pImage.equals("") == false)
            {
                IImageResource image = (IImageResource) mModelDialogFactoryProvider
                        .getResourceResolver()
                        .loadResource(
                         mModelDialogFactoryProvider.getImageBase(),
                         DocumentName.fromResourceName(pImage),
                         ResourceType.IMAGE);

                // Creates a new SWT image on the default display from the resource's data stream;
                // the layer then owns it.
                setImage(new Image(Display.getDefault(),
                        (InputStream) image.getData()));
            }
            else
            {
                // Clearing through setImage(Image) also disposes any image shown before.
                setImage(null);
            }
        }
        catch (ProviderException e)
        {
            // no image if it cannot be loaded
            setImage(null);
        }
        // The repaint runs in every outcome, including after a ProviderException, so a cleared
        // image disappears from the screen.
        repaint();
    }

    /**
     * Set the ModelDialogFactoryProvider to load the image
     *
     * @param pModelDialogFactoryProvider
     *            the provider
     */
    public void setModelDialogFactoryProvider(
            ModelDialogFactoryProvider pModelDialogFactoryProvider)
    {
        mModelDialogFactoryProvider = pModelDialogFactoryProvider;
    }

    /** disposes the image if available. */
    public void disposeResources()
    {
        if (mImage != null)
        {
            mImage.dispose();
        }
        // Setting the field to null after disposing keeps a later setImage or disposeResources
        // call from disposing the same image twice.
        mImage = null;
    }
}
