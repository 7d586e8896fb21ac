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

/**
 * Paints an image model's data at its stored size and rotation, as a leaf view with no children
 * and no background. If a draw fails, the failure is logged and the image is marked with a
 * rendering error; later renders then pass null data to the device instead of the image. The layer
 * is chosen from the data type and the image's own layer setting, so barcodes can be filtered
 * apart from other images.
 */
public class BitmapImageContentView extends ImageContentView implements Renderable
{
    public BitmapImageContentView( ImageInfo image) {
        super( image);
    }

    @Override
    public void render( Device device, Rectangle clipRect, int x, int y, boolean selected) {
        Point size = this.mImage.getImageSize();
        
        ImageData imageData = this.mImage.getImageData();
        try {
            device.drawImage(x, y, size.getX(), size.getY(), this.mImage.getRotation(), this.mImage.isRenderingError()? null: imageData);
        }
        catch( Throwable ex) {
            if (imageData instanceof BitmapImageData) {
                Debug.message("Unable to render " + ((BitmapImageData)imageData).getName(), 2);
            } else {
                Debug.message("Unable to render " + imageData.toString(), 2);
            }
		    Debug.reportException(ex.getClass().getName() + ": " + ex.getMessage(), ex);
		    this.mImage.setRenderingError(true);
        }

        // show borders around placeholder
        if( this.mImage.isBordered()) {
            // A closed outline of five points, with the first point repeated. For example, at
            // (10,20) with size 100x50 the corners run (10,20), (110,20), (110,70), (10,70), then
            // back to (10,20).
            int[] xpoints = {x, x + size.getX(), x + size.getX(), x, x};
            int[] ypoints = {y, y, y + size.getY(), y + size.getY(), y};
            device.drawPolygon(Color.BLACK, xpoints, ypoints);
        }
    }

    @Override
    public void renderBackground(Device device, Rectangle clipRect, int x,
            int y, boolean selected, boolean selectable) {
    }

    public int getChildCount() {
        return 0;
    }

    public View getChild( int index) {
        return null;
    }

    @Override
    public void transform( Geometry.Matrix2DHfloat matrix) {
    }

    @Override
    public Layer getLayer() {
        ImageData data = this.mImage.getImageData();
        // Barcode data wins over the model setting. Otherwise only Image models can ask for the
        // barcode layer, and everything else goes on the images layer.
        if( data instanceof BarcodeImageData)
            return Layer.BARCODES;
        else if( this.mImage instanceof Image) {
            Image image = (Image) this.mImage;
            ImageLayer imageLayer = image.getLayer();

            if( imageLayer == ImageLayer.BARCODE)
                return Layer.BARCODES;
        }

        return Layer.IMAGES;
    }

    public boolean isInsideBoundaries( int x, int y) {
        // Compares only against the image size as upper bounds, in the image's own coordinates.
        Point size = this.mImage.getImageSize();
        if( x <= size.getX() && y <= size.getY())
            return true;
        else
            return false;
    }

}
