/*
 * Draws a bitmap or barcode image at its stored size and rotation, with an optional black outline,
 * and reports which rendering layer the image belongs to. A failed draw logs the error and marks
 * the image, so later renders pass null instead of the image data. The view is a leaf: it has no
 * children, draws no background and ignores transforms.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.Layer;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.device.Renderable;
import de.dorrevia.mtext.editor.model.BarcodeImageData;
import de.dorrevia.mtext.editor.model.BitmapImageData;
import de.dorrevia.mtext.editor.model.Image;
import de.dorrevia.mtext.editor.model.ImageInfo;
import de.dorrevia.mtext.editor.model.ImageLayer;
import de.dorrevia.mtext.editor.model.graf.Geometry;
import de.dorrevia.mtext.util.debug.Debug;

public class BitmapImageContentView extends ImageContentView implements Renderable
{
    public BitmapImageContentView(ImageInfo image)
    {
        super(image);
    }

    /**
     * @see de.dorrevia.mtext.editor.view.View#render(de.dorrevia.mtext.editor.device.Device, de.dorrevia.mtext.editor.device.Rectangle, int, int, boolean)
     */
    @Override
    public void render(Device device, Rectangle clipRect, int x, int y, boolean selected)
    {
        Point size = mImage.getImageSize();
        ImageData imageData = mImage.getImageData();
        
        try
        {
            // Once the rendering error flag is set, null is passed in place of the image data,
            // while size and rotation are still given.
            device.drawImage(x, y, size.getX(), size.getY(), mImage.getRotation(), mImage.isRenderingError() ? null : imageData);
        }
        catch (Throwable ex)
        {
            // Throwable is caught, so errors as well as exceptions end in logging; bitmap data is
            // named by getName, and other data by toString.
            if (imageData instanceof BitmapImageData)
                Debug.message("Unable to render " + ((BitmapImageData) imageData).getName(), 2);
            else
                Debug.message("Unable to render " + imageData.toString(), 2);
            Debug.reportException(ex.getClass().getName() + ": " + ex.getMessage(), ex);
            
            // do not try to render this image again...
            mImage.setRenderingError(true);
        }
        
        // The outline is drawn even after a failed draw, since it depends only on the bordered
        // flag.
        if (mImage.isBordered())
        {
            // draw a black line around the bitmap
            int xpoints[] = {x, x + size.getX(), x + size.getX(), x, x};
            int ypoints[] = {y, y, y + size.getY(), y + size.getY(), y};
            
            device.drawPolygon(Color.BLACK, xpoints, ypoints);
        }    
    }

    /**
     * @see de.dorrevia.mtext.editor.view.View#renderBackground(de.dorrevia.mtext.editor.device.Device, de.dorrevia.mtext.editor.device.Rectangle, int, int, boolean, boolean)
     */
    @Override
    public void renderBackground(Device device, Rectangle clipRect, int x, int y, boolean selected, boolean selectable)
    {
    }

    /**
     * @see de.dorrevia.mtext.editor.view.View#getChildCount()
     */
    public int getChildCount()
    {
        return 0;
    }

    /**
     * @see de.dorrevia.mtext.editor.view.View#getChild(int)
     */
    public View getChild(int index)
    {
        return null;
    }

    /**
     * @see de.dorrevia.mtext.editor.view.View#transform(de.dorrevia.mtext.editor.model.graf.Geometry.Matrix2DHfloat)
     */
    @Override
    public void transform(Geometry.Matrix2DHfloat matrix)
    {
    }

    @Override
    public Layer getLayer()
    {
        // Barcode image data, or an Image whose own layer is BARCODE, goes to the barcode layer;
        // everything else goes to the images layer.
        ImageData data = mImage.getImageData();
        if (data instanceof BarcodeImageData)
        {
            return Layer.BARCODES;
        }
        
        if (mImage instanceof Image)
        {
            Image image = (Image) mImage;
            ImageLayer imageLayer = image.getLayer();
            if (imageLayer == ImageLayer.BARCODE)
            {
                return Layer.BARCODES;
            }
        }
        
        return Layer.IMAGES;
    }

    /**
     * @see de.dorrevia.mtext.editor.view.View#isInsideBoundaries(int, int)
     */
    public boolean isInsideBoundaries(int x, int y)
    {
        Point size = mImage.getImageSize();
        // Coordinates are relative to the image origin; only the upper bounds are compared,
        // inclusive of the image size.
        return x <= size.getX() && y <= size.getY();
    }

}
