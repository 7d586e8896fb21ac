/*
 * Defines callbacks for AFP metadata events in stream order, plus a WriteToXML implementation that
 * turns them into an XML outline. The constructor opens a printFile root element. Each begin/end
 * pair opens and closes a nested element, and TLE and NOP events add leaf elements. close ends the
 * root and closes the formatter, so it must come after every other callback. Pages are numbered
 * across the whole output.
 */
package de.dorrevia.mtext.afpbox.tools.extractmetadata;

import de.dorrevia.mtext.afpbox.common.SimpleXMLFormatter;
import de.dorrevia.mtext.afpbox.internal.common.Base64Util;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The AFP metadata handler.
 */

public interface AFPMetadataHandler
{

  void beginDocument(String documentName) throws IOException;

  void endDocument() throws IOException;

  void beginNamedPageGroup(String groupName) throws IOException;

  void endNamedPageGroup() throws IOException;

  void beginPage(String pageName) throws IOException;

  void endPage() throws IOException;

  void tagLogicalElement(String attributeName, String attributeValue) throws IOException;

  void noOperation(byte[] data) throws IOException;

  void close() throws IOException;

  public final static class WriteToXML implements AFPMetadataHandler
  {

    private final Writer mWriter;

    private final Charset mNOPCharset;

    private final SimpleXMLFormatter mFormatter;

    /**
     * Never reset between documents, so numbering runs on through the print file: if the first
     * document has two pages, the next document's first page gets pageNumber 3.
     */
    private int pageNumber = 0;

    public WriteToXML(Writer writer) throws IOException
    {
      // With no charset, NOP data is written as base64.
      this(writer, null);
    }

    public WriteToXML(Writer writer, Charset nopCharset) throws IOException
    {
      mWriter = writer;
      mNOPCharset = nopCharset;
      mFormatter = new SimpleXMLFormatter(mWriter);
      mFormatter.beginElement("printFile", null);
      mFormatter.newLine();
    }

    @Override
    public void beginDocument(String documentName) throws IOException
    {
      Map<String, String> attributes = new LinkedHashMap<>();
      // A null name leaves the attribute out, giving a bare document element.
      if (documentName != null) {
        attributes.put("name", documentName);
      }
      mFormatter.beginElement("document", attributes);
      mFormatter.newLine();
    }

    @Override
    public void endDocument() throws IOException
    {
      mFormatter.endElement("document");
      mFormatter.newLine();

    }

    @Override
    public void beginNamedPageGroup(String groupName) throws IOException
    {
      Map<String, String> attributes = SimpleXMLFormatter.makeAttributes("name",
          groupName);
      mFormatter.beginElement("namedPageGroup", attributes);
      mFormatter.newLine();
    }

    @Override
    public void endNamedPageGroup() throws IOException
    {
      mFormatter.endElement("namedPageGroup");
      mFormatter.newLine();
    }

    @Override
    public void beginPage(String pageName) throws IOException
    {
      // Incremented before use, so the first page is numbered 1.
      pageNumber++;
      Map<String, String> attributes
      = SimpleXMLFormatter.makeAttributes("pageNumber", Integer.toString(pageNumber));
      if (pageName != null) {
        attributes.put("name", pageName);
      }
      mFormatter.beginElement("page", attributes);
      mFormatter.newLine();
    }

    @Override
    public void endPage() throws IOException
    {
      mFormatter.endElement("page");
      mFormatter.newLine();
    }

    @Override
    public void tagLogicalElement(String attributeName, String attributeValue)
        throws IOException
    {
      mFormatter.collapsedElement("TLE", SimpleXMLFormatter
          .makeAttributes("name", attributeName, "value", attributeValue));
      mFormatter.newLine();
    }

    @Override
    public void noOperation(byte[] data) throws IOException
    {
      // With a null charset the bytes are base64-encoded and marked with encoding="base64";
      // otherwise they are decoded with the given charset and the element carries no attributes.
      if (mNOPCharset == null) {
        mFormatter.beginElement("NOP",
            SimpleXMLFormatter.makeAttributes("encoding", "base64"));
        mFormatter.writeText(Base64Util.encodeBase64String(data));
        mFormatter.endElement("NOP");
      } else {
        mFormatter.beginElement("NOP", Collections.<String, String>emptyMap());
        mFormatter.writeText(new String(data, mNOPCharset));
        mFormatter.endElement("NOP");
      }
      mFormatter.newLine();
    }

    @Override
    public void close() throws IOException
    {
      // Closes the root opened in the constructor before the formatter itself is closed.
      mFormatter.endElement("printFile");
      mFormatter.newLine();

      mFormatter.close();
    }
  }
}
