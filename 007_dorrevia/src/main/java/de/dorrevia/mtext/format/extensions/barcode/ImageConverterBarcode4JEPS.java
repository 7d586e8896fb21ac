package de.dorrevia.mtext.format.extensions.barcode;

import org.krysalis.barcode4j.output.eps.EPSCanvasProvider;
import de.dorrevia.mtext.editor.model.Barcode;
import de.dorrevia.mtext.editor.model.Barcode4jBarcodeGenerator;
import de.dorrevia.mtext.editor.model.BarcodeImageData;
import de.dorrevia.mtext.editor.model.InvertingCanvasProvider;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageConverter;
import org.apache.xmlgraphics.image.loader.impl.ImageRawEPS;
import org.apache.xmlgraphics.image.loader.impl.ImageRawStream;
import org.apache.xmlgraphics.image.loader.impl.PreloaderEPS;
import org.krysalis.barcode4j.BarcodeDimension;
import org.krysalis.barcode4j.output.CanvasProvider;
import org.krysalis.barcode4j.tools.UnitConv;

/**
 * Converter from Barcode to EPS
 */
public class ImageConverterBarcode4JEPS extends AbstractImageConverter
{
  /**
   * @see org.apache.xmlgraphics.image.loader.ImageConverter#convert(org.apache.xmlgraphics.image.loader.Image, java.util.Map)
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public Image convert(Image src, Map hints) throws ImageException, IOException
  {
    // Check if correct source supported by this converter
    checkSourceFlavor(src);
    ImageBarcode4J image = (ImageBarcode4J) src;
    // The preloader must have stored the BarcodeImageData under IMAGE_DATA_KEY in the image info.
    BarcodeImageData imageData = (BarcodeImageData) image.getInfo().getCustomObjects().get(ImagePreloaderBarcode.IMAGE_DATA_KEY);
    Barcode barcode = imageData.getSource();
    // Work on a copy of the barcode
    barcode = barcode.getCopy();

    // Generate a barcode first
    Barcode4jBarcodeGenerator generator = new Barcode4jBarcodeGenerator(barcode);
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    // The EPS output is collected in memory in bout. Orientation and transparency are passed
    // through to the canvas.
    EPSCanvasProvider epsCanvas = new EPSCanvasProvider(bout, generator.getOrientation(), barcode.isTransparent());
    CanvasProvider canvas = epsCanvas;

    if ( barcode.isOrientationInverted() )
    {
      // An inverted orientation is applied by wrapping the canvas. finish() below is still called
      // on epsCanvas itself.
      canvas = new InvertingCanvasProvider(canvas);
    }

    // Generate barcode as EPS
    generator.generateBarcode(canvas, generator.getMsg());
    // finish() completes the EPS output; reading bout before it would miss the end of the
    // document.
    epsCanvas.finish();
    byte[] eps = bout.toByteArray();

    ImageInfo info = src.getInfo();
    // Determine bounding box manually by taking the barcode's orientation into account
    // (orientations 0 and 2 keep width and height, the others swap them)
    int barcodeOri = barcode.getOrientation();
    Rectangle2D bbox;
    BarcodeDimension dim = generator.calcDimensions(generator.getMsg());
    // For example, a 40 x 10 mm barcode (quiet zones included) at orientation 1 gives a box of
    // about 28.35 x 113.39 pt, since 1 mm = 72/25.4 pt.
    if ( barcodeOri == 0 || barcodeOri == 2 )
    {
      bbox = new Rectangle2D.Double(0, 0, UnitConv.mm2pt(dim.getWidthPlusQuiet()), UnitConv
          .mm2pt(dim.getHeightPlusQuiet()));
    }
    else
    {
      bbox = new Rectangle2D.Double(0, 0, UnitConv.mm2pt(dim.getHeightPlusQuiet()), UnitConv
          .mm2pt(dim.getWidthPlusQuiet()));
    }
    // The box is stored in the image info so that EPS consumers can take it from there.
    info.getCustomObjects().put(PreloaderEPS.EPS_BOUNDING_BOX, bbox);

    ImageRawEPS epsImage = new ImageRawEPS(info,
        new ImageRawStream.ByteArrayStreamFactory(eps));

    return epsImage;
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
    return ImageFlavor.RAW_EPS;
  }

  /**
   * Returns the conversion cost.
   */
  public int getConversionPenalty()
  {
    // A penalty of zero adds no cost to conversion paths that use this converter.
    return 0;
  }
}
