package de.dorrevia.mtext.format.extensions.barcode;

import de.dorrevia.mtext.config.BarcodeEngine;
import de.dorrevia.mtext.editor.model.AbstractBarcodeFactory;
import de.dorrevia.mtext.editor.model.Barcode;
import de.dorrevia.mtext.editor.model.BarcodeException;
import de.dorrevia.mtext.editor.model.BarcodeFactoryProvider;
import de.dorrevia.mtext.editor.model.BarcodeImageData;
import de.dorrevia.mtext.editor.model.BarcodeImageResolver;
import de.dorrevia.mtext.editor.model.BarcodeLinesParserWriter;

import java.util.ArrayList;

import org.apache.xmlgraphics.util.ObjWithUuid;
import org.apache.xmlgraphics.util.XMLizable;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Represents a barcode image used as object.
 */
public class BarcodeImageObj extends ObjWithUuid implements XMLizable
{
  /**
   * The barcode object.
   */
  private final Barcode mBarcode;

  /**
   * Reference to barcode image data that holds generated data of mBarcode if available.
   */
  private BarcodeImageData mImageData;

  /**
   * Barcode factory used to create barcode image data from barcode.
   */
  private AbstractBarcodeFactory mBarcodeFactory;

  /**
   * Version of barcode (0,1 => Old format, 2 => Tonic format).
   */
  private int mVersion;

  /**
   * Creates an Object wrapping the given barcode.
   *
   * @param barcode Barcode
   */
  public BarcodeImageObj(Barcode barcode)
  {
    // Barcodes created without an explicit version are serialized in format 1.
    this(barcode, 1);
  }

  /**
   * Creates an Object wrapping the given barcode.
   *
   * @param barcode Barcode
   * @param version Version of the barcode format
   */
  public BarcodeImageObj(Barcode barcode, int version)
  {
    mBarcode = barcode;
    mVersion = version;
  }

  /**
   * Creates an Object wrapping the given image data object.
   *
   * @param imageData Image data
   */
  public BarcodeImageObj(BarcodeImageData imageData)
  {
    // Wraps the original barcode of the image data with format 1. Storing the data means
    // generateImageData returns it without generating again.
    this(imageData.getOriginal());

    mImageData = imageData;
  }

  /**
   *
   * @see org.apache.xmlgraphics.util.XMLizable#toSAX(org.xml.sax.ContentHandler)
   */
  public void toSAX(ContentHandler handler) throws SAXException
  {
    // The output format follows mVersion, so an object read as version 2 is written back as
    // version 2.
    BarcodeImageObjSerializer serializer = new BarcodeImageObjSerializer(mVersion);

    serializer.serialize(this, handler);
  }

  /**
   * Returns the wrapped BarcodeObject.
   */
  public Barcode getBarcode()
  {
    return mBarcode;
  }

  /**
   * Returns the wrapped generated image data.
   */
  public BarcodeImageData getImageData()
  {
    return mImageData;
  }

  /**
   * Generates and returns image data for the wrapped BarcodeObject.
   */
  public BarcodeImageData generateImageData(BarcodeImageResolver resolver,
    BarcodeEngine barcodeEngine) throws BarcodeException
  {
    return generateImageData(getBarcodeFactory(resolver, barcodeEngine));
  }

  /**
   * Generates and returns BarcodeImageData for the wrapped BarcodeObject using the given
   * barcode factory.
   */
  public BarcodeImageData generateImageData(AbstractBarcodeFactory factory) throws BarcodeException
  {
    // Image data is generated at most once. Later calls return the cached data even if they pass a
    // different factory.
    if ( mImageData == null )
    {
      factory.generate(mBarcode);

      mImageData = factory.getImageData();
    }

    return mImageData;
  }

  /**
   * Returns a Barcode factory for the given barcode image resolver (buffering one for further calls).
   */
  public AbstractBarcodeFactory getBarcodeFactory(BarcodeImageResolver resolver,
    BarcodeEngine barcodeEngine)
  {
    if ( mBarcodeFactory == null )
    {
      // The factory is created on the first call and reused. Resolver and engine arguments passed
      // on later calls have no effect.
      mBarcodeFactory = BarcodeFactoryProvider.getBarcodeFactory(resolver, barcodeEngine);
    }

    return mBarcodeFactory;
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    if ( mImageData != null )
    {
      return mImageData.hashCode();
    }
    else if ( mBarcode != null )
    {
      return mBarcode.hashCode();
    }

    return super.hashCode();
  }

  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj)
  {
    if ( mImageData != null )
    {
      return obj instanceof BarcodeImageObj
        && mImageData.equals(((BarcodeImageObj) obj).mImageData);
    }
    else if ( mBarcode != null )
    {
      return obj instanceof BarcodeImageObj && ((BarcodeImageObj) obj).mImageData == null
        && mBarcode.equals(((BarcodeImageObj) obj).mBarcode);
    }

    return super.equals(obj);
  }

  /**
   * Returns the UUID, computing it from the barcode lines if not yet set.
   */
  public String getUuid()
  {
    // If UUID is not yet determined generate it using the barcode's Barcode lines
    if ( mUuid == null )
    {
      // When no UUID was set, it is derived from the barcode's written lines, computed once and
      // then cached.
      ArrayList<String> lines = BarcodeLinesParserWriter.writeBarcode(mBarcode);

      mUuid = computeUuid(lines.toArray(new String[lines.size()]));
    }

    return mUuid;
  }
}
