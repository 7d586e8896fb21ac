package de.dorrevia.mtext.format.extensions.barcode;

import de.dorrevia.mtext.editor.model.Barcode;
import de.dorrevia.mtext.editor.model.Barcode4jBarcodeGenerator;
import de.dorrevia.mtext.editor.model.BarcodeImageData;
import de.dorrevia.mtext.editor.model.InvertingCanvasProvider;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Map;

import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageConverter;
import org.apache.xmlgraphics.image.loader.impl.ImageGraphics2D;
import org.apache.xmlgraphics.java2d.Graphics2DImagePainter;
import org.krysalis.barcode4j.BarcodeDimension;
import org.krysalis.barcode4j.output.CanvasProvider;
import org.krysalis.barcode4j.output.java2d.Java2DCanvasProvider;

/**
 * Converter from Barcode to G2D.
 */
public class ImageConverterBarcode4JG2D extends AbstractImageConverter
{
  /**
   * Paints barcode using Graphics2D.
   */
  private static class Graphics2DImagePainterBarcode implements Graphics2DImagePainter
  {
    /** Barcode image wrapper object */
    private ImageBarcode4J mImage;

    /**
     * Barcode generator
     */
    private Barcode4jBarcodeGenerator mGenerator;

    private int mOrientation;

    private String mMsg;

    private boolean mOriInvert;

    /**
     * Main constructor.
     *
     * @param image the barcode image.
     * @param generator the barcode generator.
     * @param oriInvert whether the orientation is inverted.
     */
    public Graphics2DImagePainterBarcode(ImageBarcode4J image,
        Barcode4jBarcodeGenerator generator, boolean oriInvert)
    {
      mImage = image;
      mGenerator = generator;
      // Message and orientation are read once here and reused for every paint call.
      mMsg = generator.getMsg();
      mOrientation = generator.getOrientation();
      mOriInvert = oriInvert;
    }

    /**
     * Returns the image size in millipoints.
     */
    public Dimension getImageSize()
    {
      return mImage.getSize().getDimensionMpt();
    }

    /**
     * @see org.apache.xmlgraphics.java2d.Graphics2DImagePainter#paint(java.awt.Graphics2D,
     *      java.awt.geom.Rectangle2D)
     */
    public void paint(Graphics2D g2d, Rectangle2D area)
    {
      double w = area.getWidth();
      double h = area.getHeight();
      // Opaque barcodes get a white background over the whole area. The fill happens before the
      // translate because it uses the area's own coordinates.
      if ( !mGenerator.isTransparent() )
      {
        g2d.setColor(Color.WHITE);
        g2d.fill(area);
      }
      // After the translate, drawing starts at 0,0 of the area.
      g2d.translate(area.getX(), area.getY());

      // Barcodes need to be scaled to fit into the allocated area. This scaling is in user units
      // (here: mpt).
      BarcodeDimension bardim = mGenerator.calcDimensions(mMsg);
      // Scales the barcode including its quiet zone to the area. For example, an area 100000 wide
      // and a barcode 50 wide give bsx = 2000.
      double bsx = w / bardim.getWidthPlusQuiet(mOrientation);
      double bsy = h / bardim.getHeightPlusQuiet(mOrientation);
      g2d.scale(bsx, bsy);
      // The background used white, so the colour is reset to black for the bars.
      g2d.setColor(Color.BLACK);

      // Paint barcode
      CanvasProvider canvas = new Java2DCanvasProvider(g2d, mOrientation);
      if (mOriInvert)
      {
        // An inverted orientation is applied by wrapping the Java2D canvas.
        canvas = new InvertingCanvasProvider(canvas);
      }
      mGenerator.generateBarcode(canvas, mMsg);
    }
  }

  /**
   * @see org.apache.xmlgraphics.image.loader.ImageConverter#convert(org.apache.xmlgraphics.image.loader.Image,
   *      java.util.Map)
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public Image convert(Image src, Map hints) throws ImageException, IOException
  {
    // Check if correct source supported by this converter
    checkSourceFlavor(src);
    ImageBarcode4J image = (ImageBarcode4J)src;

    // Get a copy of the barcode and create a painter for it
    BarcodeImageData imageData = (BarcodeImageData)image.getInfo().getCustomObjects().get(
      ImagePreloaderBarcode.IMAGE_DATA_KEY);
    Barcode barcode = imageData.getSource();
    // Each conversion works on its own copy, so the painter's generator does not share a barcode
    // with the image data.
    barcode = barcode.getCopy();
    Barcode4jBarcodeGenerator generator = new Barcode4jBarcodeGenerator(barcode);
    Graphics2DImagePainter painter = new Graphics2DImagePainterBarcode(image, generator,
      barcode.isOrientationInverted());

    // The painter is stored with the image and only runs when the image is painted.
    return new ImageGraphics2D(src.getInfo(), painter);
  }

  /**
   * @see org.apache.xmlgraphics.image.loader.ImageConverter#getSourceFlavor()
   */
  public ImageFlavor getSourceFlavor()
  {
    return ImageBarcode4J.BARCODE_BARCODE4J_IMAGE_FLAVOR;
  }

  /**
   * @see org.apache.xmlgraphics.image.loader.ImageConverter#getTargetFlavor()
   */
  public ImageFlavor getTargetFlavor()
  {
    return ImageFlavor.GRAPHICS2D;
  }
}
