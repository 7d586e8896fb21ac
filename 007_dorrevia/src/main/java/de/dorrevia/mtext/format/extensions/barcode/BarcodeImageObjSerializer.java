package de.dorrevia.mtext.format.extensions.barcode;

import de.dorrevia.mtext.editor.model.Barcode;
import de.dorrevia.mtext.editor.model.BarcodeLinesParserWriter;
import de.dorrevia.mtext.editor.model.ByteBuffer;

import java.util.ArrayList;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Serializer for barcode image objects.
 */
public class BarcodeImageObjSerializer
{
  /**
   * Version of barcode (0,1 => Old format, 2 => Tonic format).
   */
  private int mVersion;

  /**
   * Creates a new instance.
   */
  public BarcodeImageObjSerializer(int version)
  {
    mVersion = version;
  }

  /**
   * Serializes the given BarcodeImageObj to a SAX stream.
   *
   * @param barcodeImageObj Object
   * @param handler Handler
   */
  public void serialize(BarcodeImageObj barcodeImageObj, ContentHandler handler) throws SAXException
  {
    String uuid;

    // The empty prefix makes the barcode namespace the default for the elements written below.
    handler.startPrefixMapping("", BarcodeXMLConst.NAMESPACE);

    // Write begin of barcode object
    AttributesImpl atts = new AttributesImpl();
    // ver is always written because it tells BarcodeContentHandler which content format follows.
    // uuid is only written when one exists.
    atts.addAttribute("", BarcodeXMLConst.VER, BarcodeXMLConst.VER, "CDATA", Integer
        .toString(mVersion));

    uuid = barcodeImageObj.getUuid();
    if ( uuid != null )
    {
      atts.addAttribute("", BarcodeXMLConst.UUID, BarcodeXMLConst.UUID, "CDATA", uuid);
    }
    handler.startElement(BarcodeXMLConst.NAMESPACE, BarcodeXMLConst.B, BarcodeXMLConst.B, atts);

    // In version 2 use the format in that is also used by the JPDF API, in the versions before use
    // the format used for the barcode parser
    if ( mVersion == 2 )
    {
      // Version 2 writes one child element per property, which BarcodeContentHandler turns back
      // into NAME=value lines.
      formatBarcodeToElements(barcodeImageObj.getBarcode(), handler);
    }
    else
    {
      String barcodeLines = formatBarcodeLines(BarcodeLinesParserWriter.writeBarcode(barcodeImageObj
          .getBarcode()));

      // CDATA markers are only emitted when the handler accepts lexical events. Otherwise the
      // lines are sent as plain character data.
      if ( handler instanceof LexicalHandler )
      {
        ((LexicalHandler)handler).startCDATA();
      }
      handler.characters(barcodeLines.toCharArray(), 0, barcodeLines.length());
      if ( handler instanceof LexicalHandler )
      {
        ((LexicalHandler)handler).endCDATA();
      }
    }

    // Write end of barcode element
    handler.endElement(BarcodeXMLConst.NAMESPACE, BarcodeXMLConst.B, BarcodeXMLConst.B);
    handler.endPrefixMapping("");
  }

  /**
   * Formats the given barcode lines to a String.
   */
  private String formatBarcodeLines(ArrayList barcodeLines)
  {
    String line;
    StringBuilder lines;

    lines = new StringBuilder();
    for ( int i = 0; i < barcodeLines.size(); i++ )
    {
      line = (String)barcodeLines.get(i);

      // Strip the .OCL BAR prefix
      if ( line.startsWith(".OCL BAR ") )
      {
        // For example, ".OCL BAR SIZE=5" is written as "SIZE=5". Every line, including the last
        // one, ends with "\n".
        lines.append(line.substring(".OCL BAR ".length()) + "\n");
      }
      else
      {
        lines.append(line + "\n");
      }
    }

    return lines.toString();
  }

  /**
   * Formats the given Barcode to a String for the version 2 (tonic format). In contrast to earlier
   * formats each property is put in a separate XML element.
   *
   * @param barcode Barcode to format
   * @param handler SAX handler to write characters to
   */
  private void formatBarcodeToElements(Barcode barcode, ContentHandler handler) throws SAXException
  {
    String value;

    // Write barcode type
    value = BarcodeLinesParserWriter.getCodeType(barcode);
    // Code and Input are always written, even when empty. The numeric parameters below are only
    // written when they are non-zero.
    handler.startElement(BarcodeXMLConst.NAMESPACE, BarcodeXMLConst.CODE_TYPE,
        BarcodeXMLConst.CODE_TYPE, new AttributesImpl());
    handler.characters(value.toCharArray(), 0, value.length());
    handler.endElement(BarcodeXMLConst.NAMESPACE, BarcodeXMLConst.CODE_TYPE,
        BarcodeXMLConst.CODE_TYPE);

    // Write Input converted to a String
    ByteBuffer[] buf = barcode.getInput();
    StringBuilder input = new StringBuilder();
    for ( int i = 0; i < buf.length; i++ )
    {
      // The parts of the input are concatenated without separators, each in its string form.
      input.append(buf[i]);
    }
    value = input.toString();
    handler.startElement(BarcodeXMLConst.NAMESPACE, BarcodeXMLConst.INPUT, BarcodeXMLConst.INPUT,
        new AttributesImpl());
    handler.characters(value.toCharArray(), 0, value.length());
    handler.endElement(BarcodeXMLConst.NAMESPACE, BarcodeXMLConst.INPUT, BarcodeXMLConst.INPUT);

    // Write the barcode parameters
    writeIntParameter(BarcodeXMLConst.DATA_COLUMNS, barcode.getDataColumns(), handler);
    writeIntParameter(BarcodeXMLConst.ERROR_LEVEL, barcode.getErrorLevel(), handler);
    writeIntParameter(BarcodeXMLConst.ORIENTATION, barcode.getOrientation(), handler);
    writeIntParameter(BarcodeXMLConst.ORIENTATION_INVERTED, barcode.getOrientationInverted(),
      handler);
    writeIntParameter(BarcodeXMLConst.RESOLUTION, barcode.getResolution(), handler);
    writeIntParameter(BarcodeXMLConst.SIZE, barcode.getCodeSize(), handler);
    writeIntParameter(BarcodeXMLConst.TILESIZEX, barcode.getTileSizeX(), handler);
    writeIntParameter(BarcodeXMLConst.TILESIZEY, barcode.getTileSizeY(), handler);
    writeIntParameter(BarcodeXMLConst.ROTATION_COMPATIBILITY, barcode.getRotationCompatibility(),
      handler);
    writeIntParameter(BarcodeXMLConst.ENCODING, barcode.getEncoding(), handler);

    // Transparent is only written when set, so an opaque barcode is expressed by the absence of
    // this element.
    if ( barcode.isTransparent() )
    {
      writeParameter(BarcodeXMLConst.TRANSPARENT, "true", handler);
    }
  }

  /**
   * Writes the given int parameter to XML (skipped if 0).
   */
  private void writeIntParameter(String name, int value, ContentHandler handler) throws SAXException
  {
    // Zero counts as the default and is omitted. For example, a barcode with orientation 0 has no
    // Ori element.
    if ( value != 0 )
    {
      writeParameter(name, String.valueOf(value), handler);
    }
  }

  /**
   * Writes the given parameter to XML.
   */
  private void writeParameter(String name, String value, ContentHandler handler)
    throws SAXException
  {
    handler.startElement(BarcodeXMLConst.NAMESPACE, name, name, new AttributesImpl());
    handler.characters(value.toCharArray(), 0, value.length());
    handler.endElement(BarcodeXMLConst.NAMESPACE, name, name);
  }
}
