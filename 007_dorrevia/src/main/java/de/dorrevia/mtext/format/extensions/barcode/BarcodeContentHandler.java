package de.dorrevia.mtext.format.extensions.barcode;

import de.dorrevia.mtext.editor.model.Barcode;
import de.dorrevia.mtext.editor.model.BarcodeException;
import de.dorrevia.mtext.editor.model.BarcodeHandler;
import de.dorrevia.mtext.editor.model.BarcodeLinesParserWriter;
import de.dorrevia.mtext.editor.model.ByteBuffer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.apache.fop.util.ContentHandlerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX content handler for barcode.
 */
public class BarcodeContentHandler extends DefaultHandler implements ContentHandlerFactory.ObjectSource
{
  private ContentHandlerFactory.ObjectBuiltListener mListener;

  private BarcodeImageObj mObj;

  protected StringBuilder mBarcodeLines;
  /**
   * Current version of received Barcode XML
   */
  protected int mBarcodeVersion;
  /**
   * Name of the current XML element (set if Barcode version is 2 or higher)
   */
  protected String mCurrentElementName;

  /** The UUID of the resource object. */
  private String mUuid;

  /**
   * Invoked when an XML start element has been received.
   */
  @Override
  public void startElement(String uri, String localName, String name, Attributes attributes)
    throws SAXException
  {
    // Only a 'b' element in the barcode namespace starts a new barcode. It replaces the line
    // buffer and reads the UUID and version from its attributes.
    if ( BarcodeXMLConst.NAMESPACE.equals(uri) && BarcodeXMLConst.B.equals(localName) )
    {
      mUuid = attributes.getValue(BarcodeXMLConst.UUID);
      mBarcodeLines = new StringBuilder();
      String version = attributes.getValue(BarcodeXMLConst.VER);

      if ( version != null )
      {
        try
        {
          // A missing ver attribute leaves the version unchanged, which is 0 for a new handler. A
          // value that is not an integer is treated as 0.
          mBarcodeVersion = Integer.parseInt(version);
        }
        catch ( NumberFormatException e )
        {
          // If no format information is present assume version 0
          mBarcodeVersion = 0;
        }
      }
    }
    else if ( mBarcodeVersion == 2 )
    {
      // If version is 2 use the Barcode XML format that corresponds to the JPDF API
      // Every XML element has one parameter, the element name is parameter name,
      // the XML element content is the parameter value
      // Example: <Size>5</Size>
      mBarcodeLines.append(name.toUpperCase() + "=");
      // Remembered so that characters() appends only text inside a parameter element. For example,
      // <Size>5</Size> becomes the line "SIZE=5".
      mCurrentElementName = name;
    }
  }

  /**
   * Invoked when XML character data has been received.
   */
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException
  {
    if ( mBarcodeLines != null )
    {
      // Formats other than 2 carry the barcode lines as the plain text content of 'b', appended
      // unchanged.
      if ( mBarcodeVersion != 2 )
      {
        mBarcodeLines.append(ch, start, length);
      }
      else
      {
        // If version is 2 use the Barcode XML format that corresponds to the JPDF API
        // Every XML element has one parameter, the element name is parameter name,
        // the XML element content is the parameter value
        // Example: <Size>5</Size>
        if ( mCurrentElementName != null )
        {
          // Whitespace between version 2 parameter elements is dropped, because
          // mCurrentElementName is null there.
          mBarcodeLines.append(ch, start, length);
        }
      }
    }
  }
  /**
   * Invoked when an XML end element has been received.
   */
  @Override
  public void endElement(String uri, String localName, String name) throws SAXException
  {
    if ( BarcodeXMLConst.NAMESPACE.equals(uri) && BarcodeXMLConst.B.equals(localName) )
    {
      // If received end tag is a 'b' than a complete barcode has been received,
      // create the barcode object
      finishBarcode();
    }
    else if ( mBarcodeVersion == 2 )
    {
      // Closing a parameter element ends its line, so the buffer holds one NAME=value pair per
      // line.
      mBarcodeLines.append("\n");
      mCurrentElementName = null;
    }
  }
  
  /**
   * @see org.apache.fop.util.ContentHandlerFactory.ObjectSource#getObject()
   */
  public Object getObject()
  {
    return mObj;
  }

  /**
   * @see org.apache.fop.util.ContentHandlerFactory.ObjectSource#getUuid()
   */
  public String getUuid()
  {
    return mUuid;
  }

  /**
   * @see org.apache.fop.util.ContentHandlerFactory.ObjectSource#setObjectBuiltListener(
   *        org.apache.fop.util.ContentHandlerFactory.ObjectBuiltListener)
   */
  public void setObjectBuiltListener(ContentHandlerFactory.ObjectBuiltListener listener)
  {
    mListener = listener;
  }

  /**
   * Parses the given barcode lines and returns a barcode object.
   *
   * @return the created barcode object
   */
  private Barcode parseBarcodeLines(String barcodeLines) throws IOException,
      BarcodeException
  {
    // Lines are passed to the parser one by one until it reports completion; any later lines are
    // ignored. The result is null if the handler built no Barcode.
    BufferedReader reader = new BufferedReader(new StringReader(barcodeLines));
    BarcodeLinesParserWriter parser = new BarcodeLinesParserWriter(new BarcodeHandler());
    String line;

    while ( (line = reader.readLine()) != null )
    {
      // The parser works on bytes, so each line is encoded as UTF-8 first.
      ByteBuffer byteBuffer = new ByteBuffer(line.getBytes("UTF-8"));

      if ( parser.parseLine(byteBuffer) )
      {
        break;
      }
    }

    if ( parser.getHandler().getInstance() instanceof Barcode )
    {
      return (Barcode)parser.getHandler().getInstance();
    }
    else
    {
      return null;
    }
  }

  /**
   * Invoked when a whole barcode has been received.
   */
  protected void finishBarcode() throws SAXException
  {
    Barcode barcode;

    try
    {
      // If version is 2 the new tonic format is used (the same as used by the JPDF API)
      // Convert it to an OCL const that can be used by the barcode parser.
      if ( mBarcodeVersion == 2 )
      {
        // Wrapping the version 2 pairs in BEGIN/END gives the block the line parser expects. For
        // example, "SIZE=5\n" becomes "BEGIN\nSIZE=5\nEND\n".
        mBarcodeLines.insert(0, "BEGIN\n");
        mBarcodeLines.append("END\n");
      }

      // Parse the barcode lines and create a barcode object.
      barcode = parseBarcodeLines(mBarcodeLines.toString());

      // Barcodes in the version 0 format have TileSizeX/Y and Width/Height exchanged,
      // so exchange these values again
      if ( mBarcodeVersion == 0 )
      {
        if ( barcode == null )
        {
          throw new SAXException("The barcode lines do not describe a barcode");
        }
        barcode.exchangeTileSizes();
        barcode.exchangeWidthAndHeight();
      }
    }
    catch ( IOException e )
    {
      // IO and parse errors are wrapped in SAXException so that they abort the SAX parse.
      throw new SAXException(e);
    }
    catch ( BarcodeException e )
    {
      throw new SAXException(e);
    }

    // The received version is kept so that toSAX writes the barcode back in the same format.
    mObj = new BarcodeImageObj(barcode, mBarcodeVersion);
    mObj.setUuid(mUuid);

    // If registered notify the listener.
    if ( mListener != null )
    {
      // The listener is only notified after the object exists and has its UUID set.
      mListener.notifyObjectBuilt(mObj);
    }
  }
}
