/*
 * Stores a map of named content entries, plus an optional main entry, as one XML document and
 * reads them back. endode writes a content root holding one entry element per item, embedding
 * XMLContentData as a copied child element and writing all other data as base64 text marked with
 * the entryType attribute. decode parses such bytes and hands each entry element to loadEntry,
 * which rebuilds the data object, puts it into the caller's map and returns it instead when the
 * entry is named DEFAULT_ENTRY. One DOM document is created lazily and reused by every endode
 * call.
 */
package de.dorrevia.mtext.docstore.content;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XMLContentStorage implements ContentStorage
{
    public static final String ELEMENT_CONTENT = "content";
    public static final String ELEMENT_ENTRY = "entry";

    public static final String ATTRIBUTE_ENTRYTYPE = "entryType";
    public static final String ATTRIBUTE_ENTRYTYPE_BASE64 = "entryTypeBase64";

    /**
     * Built on first use by getDocument and shared by all endode calls on this instance; each call
     * clears its root before writing.
     */
    private Document mDocument;

    /**
     * Rebuilds one entry element into content data. Only the entry named DEFAULT_ENTRY (ignoring
     * case) is returned; any other entry is put into entries under its name, replacing an earlier
     * value of that name, and null is returned. A missing or empty name attribute fails with
     * SAXException.
     */
    private AbstractContentData loadEntry(Element rootElement, HashMap<String, AbstractContentData> entries)
        throws SAXException, UnsupportedEncodingException
    {
        String entryType = DOMUtils.getAttributeValue(rootElement, ATTRIBUTE_ENTRYTYPE, null);
        String entryName = DOMUtils.getAttributeValue(rootElement, "name", null);
        if (StringUtilities.isEmpty(entryName))
            throw new SAXException("No name attribute for <entry> element.");

        AbstractContentData contentData = null;
        // A missing entryType attribute yields null, which never matches, so such entries take the
        // XML or CDATA path below.
        if (ATTRIBUTE_ENTRYTYPE_BASE64.equalsIgnoreCase(entryType))
        {
            // read the entry as base64
            contentData = new Content.Base64ContentData(rootElement.getTextContent());
        }
        else
        {
            String data = DOMUtils.getElementCDATAContent(rootElement);
            // Any child element, or no CDATA text at all, sends the entry down the XML path using its
            // first child element. Only otherwise is the CDATA text taken as UTF-8 bytes.
            if (DOMUtils.getFirstChildElement(rootElement) != null || StringUtilities.isEmpty(data))
            {
                contentData = new XMLContentData(DOMUtils.getFirstChildElement(rootElement));
            }
            else
            {
                contentData = new BinaryContentData(data.getBytes("UTF-8"));
            }
        }
        // The main entry is returned instead of stored, so entries never receives a DEFAULT_ENTRY
        // key from decode.
        if ("DEFAULT_ENTRY".equalsIgnoreCase(entryName))
            return contentData;

        entries.put(entryName, contentData);
        return null;
    }

    /**
     * Returns the serialized XML document as bytes; serializer failures are rethrown as
     * ContentCompressionException.
     */
    @Override
    public BinaryContentData endode(HashMap<String, AbstractContentData> entries, AbstractContentData mainContent)
        throws Content.ContentCompressionException
    {
        // A DOM document holds at most one document element, so the root left by a previous call
        // must go before a new one can be appended.
        Document document = getDocument();
        if (document.getDocumentElement() != null)
            document.removeChild(document.getDocumentElement());
        Element contentElement = document.createElement(ELEMENT_CONTENT);
        Node contentNode = document.appendChild(contentElement);

        // Merges into a new map so the caller's map is not changed. mainContent overrides an entry
        // already named DEFAULT_ENTRY: entries {DEFAULT_ENTRY: A} with mainContent B produce a
        // single entry holding B.
        HashMap<String, AbstractContentData> allEntries = new HashMap<String, AbstractContentData>();
        if (entries != null)
            allEntries.putAll(entries);
        if (mainContent != null)
            allEntries.put("DEFAULT_ENTRY", mainContent);
        if (!allEntries.isEmpty())
        {
            // The order of the entry elements follows HashMap iteration and is not fixed.
            for (Map.Entry<String, AbstractContentData> e : allEntries.entrySet())
            {
                String entryName = e.getKey();
                Element entryElem = DOMUtils.createElement(contentNode, ELEMENT_ENTRY);
                entryElem.setAttribute("name", entryName);
                AbstractContentData abstractContentData = e.getValue();
                if (abstractContentData instanceof XMLContentData)
                {
                    // The element is deep-cloned before adoptNode, because adopting it directly
                    // would detach it from the caller's own document.
                    Element xmlContent = (Element)((XMLContentData)abstractContentData).getXMLContent().cloneNode(true);
                    entryElem.appendChild(document.adoptNode(xmlContent));
                }
                else
                {
                    // Every non-XML entry is marked base64; binary data is first wrapped so that
                    // it is written base64-encoded.
                    entryElem.setAttribute(ATTRIBUTE_ENTRYTYPE, ATTRIBUTE_ENTRYTYPE_BASE64);
                    Content.Base64ContentData base64ContentData = null;
                    if (abstractContentData instanceof Content.Base64ContentData)
                    {
                        base64ContentData = (Content.Base64ContentData) abstractContentData;
                    }
                    else if (abstractContentData instanceof BinaryContentData)
                    {
                        base64ContentData = new Content.Base64ContentData(abstractContentData.getContent());
                    }
                    if (base64ContentData != null)
                    {
                        entryElem.setTextContent(base64ContentData.encode());
                    }
                }
            }
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try
        {
            DOMUtils.serializeDocument(document, byteArrayOutputStream, null);
        }
        catch (TransformerException e)
        {
            throw new Content.ContentCompressionException(new IOException(e));
        }
        catch (IOException e)
        {
            throw new Content.ContentCompressionException(e);
        }

        return new BinaryContentData(byteArrayOutputStream.toByteArray());
    }

    private Document getDocument()
    {
        if (mDocument == null)
        {
            mDocument = DOMUtils.createNewDocument();
        }
        return mDocument;
    }

    /**
     * Null input returns null and leaves entries untouched. Otherwise each named entry is added to
     * entries and the DEFAULT_ENTRY data is returned, or null when there is none; if several are
     * present, the last one in document order wins.
     */
    @Override
    public AbstractContentData decode(HashMap<String, AbstractContentData> entries, BinaryContentData compressedContent) throws Content.ContentCompressionException
    {
        AbstractContentData mainContent = null;
        if (compressedContent != null)
        {
            try
            {
                Document doc = DOMUtils.loadDocument(compressedContent.toStream());
                Element firstChild = doc.getDocumentElement();
                // The root name is compared ignoring case; any other root is rejected as not
                // produced by this storage.
                if (!ELEMENT_CONTENT.equalsIgnoreCase(firstChild.getNodeName()))
                    throw new SAXException("Not valid XMLContentStorage.");

                for (Node childNode = firstChild.getFirstChild(); childNode != null; childNode = childNode
                    .getNextSibling())
                {
                    // Only direct children named entry are read; text, comments and other elements
                    // are skipped.
                    if (ELEMENT_ENTRY.equalsIgnoreCase(childNode.getNodeName()))
                    {
                        AbstractContentData res = loadEntry((Element) childNode, entries);
                        if (res != null)
                            mainContent = res;
                    }
                }
            }
            catch (IOException e)
            {
                throw new Content.ContentCompressionException(e);
            }
            catch (SAXException e)
            {
                // SAX errors, including the root-name and missing-name checks, are wrapped in an
                // IOException before being rethrown.
                throw new Content.ContentCompressionException(new IOException(e));
            }
        }

        return mainContent;
    }
}
