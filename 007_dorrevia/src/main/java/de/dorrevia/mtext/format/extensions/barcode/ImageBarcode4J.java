package de.dorrevia.mtext.format.extensions.barcode;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.impl.AbstractImage;

/**
 * A Barcode image.
 */
public class ImageBarcode4J extends AbstractImage
{
  /** ImageFlavor for Barcode-Barcode4J */
  public static final ImageFlavor BARCODE_BARCODE4J_IMAGE_FLAVOR = new ImageFlavor(
    "BarcodeBarcode4J");

  /**
   * Main constructor.
   *
   * @param info Image info
   */
  public ImageBarcode4J(ImageInfo info)
  {
    super(info);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ImageFlavor getFlavor()
  {
    // This flavor marks the image as the source accepted by the Barcode4J EPS and Graphics2D
    // converters.
    return BARCODE_BARCODE4J_IMAGE_FLAVOR;
  }

  /**
   * If the getXXXXXAccess() method is called for an Image, it usually means that the Image will be
   * accessed more than once. If so, isCacheable indicates whether the provider should try to cache
   * the Image or whether each access would result in recreation of the image.
   *
   * @return false, barcode images are not cached
   */
  @Override
  public boolean isCacheable()
  {
    // Returning false means each access builds the image again from the barcode instead of reusing
    // a cached one.
    return false;
  }
}
