/*
 * Serializes a main content and named entries into one XML document whose "content" root holds one
 * "entry" element per item, and parses such documents back. XML data is embedded as a deep copy of
 * its element, and binary data is written as Base64 text marked by the entryType attribute. On
 * reading, loadEntry picks the data kind for each entry and sends "DEFAULT_ENTRY" to the return
 * value and every other name into the caller's map. Each instance reuses one DOM document for all
 * its encode calls.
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

public class XMLContentStorage implements ContentStorage {

	public static final String ELEMENT_CONTENT = "content";
	public static final String ELEMENT_ENTRY = "entry";

	public static final String ATTRIBUTE_ENTRYTYPE = "entryType";
	public static final String ATTRIBUTE_ENTRYTYPE_BASE64 = "entryTypeBase64";
	
	private Document mDocument;

	
	/**
	 * Returns the data only for the default entry, whose name is compared ignoring case. Any other
	 * entry is put into the map and null is returned. A missing or empty name attribute raises a
	 * SAXException.
	 */
	private AbstractContentData loadEntry(Element rootElement, HashMap<String, AbstractContentData> entries) throws SAXException, UnsupportedEncodingException {

		String entryType = DOMUtils.getAttributeValue(rootElement, ATTRIBUTE_ENTRYTYPE, null);
		String entryName = DOMUtils.getAttributeValue(rootElement, "name", null);

		if (StringUtilities.isEmpty(entryName)) {
			throw new SAXException("No name attribute for <entry> element.");
		}

		AbstractContentData contentData = null;
		// The Base64 marker is matched ignoring case, and the element's whole text is decoded.
		if (ATTRIBUTE_ENTRYTYPE_BASE64.equalsIgnoreCase(entryType)) {
			contentData = new Content.Base64ContentData(rootElement.getTextContent());
		} else {
			String data = DOMUtils.getElementCDATAContent(rootElement);

			// An entry with no child element but non-empty CDATA becomes its UTF-8 bytes.
			// Otherwise the first child element is wrapped, and that element may be null for an
			// empty entry.
			if (DOMUtils.getFirstChildElement(rootElement) == null && !StringUtilities.isEmpty(data)) {
				contentData = new BinaryContentData(data.getBytes("UTF-8"));
			} else {
				contentData = new XMLContentData(DOMUtils.getFirstChildElement(rootElement));
			}
		}
		
		if ("DEFAULT_ENTRY".equalsIgnoreCase(entryName)) {
			return contentData;
		}
		
		entries.put(entryName, contentData);
		return null;
	}
	
	@Override
	public BinaryContentData endode(HashMap<String, AbstractContentData> entries, AbstractContentData mainContent)
			throws Content.ContentCompressionException {

		Document document = getDocument();
		// Removes the previous root from the reused document, because a DOM document may hold only
		// one document element and repeated calls would otherwise fail.
		if (document.getDocumentElement() != null) {
			document.removeChild(document.getDocumentElement());
		}
		
		Element createElement = document.createElement(ELEMENT_CONTENT);
		Node rootElement = document.appendChild(createElement);

		// Entries are merged into a copy so the caller's map is not changed. The main content is
		// put last, so it replaces any map entry also named "DEFAULT_ENTRY".
		HashMap<String, AbstractContentData> allEntries = new HashMap<String, AbstractContentData>();
		if (entries != null) {
			allEntries.putAll(entries);
		}
		if (mainContent != null) {
			allEntries.put("DEFAULT_ENTRY", mainContent);
		}
		if (!allEntries.isEmpty()) {
			for (Map.Entry<String, AbstractContentData> e : allEntries.entrySet()) {
				String entryName = e.getKey();
				
				Element entryElem = DOMUtils.createElement(rootElement, ELEMENT_ENTRY);
				entryElem.setAttribute("name", entryName);
				
				AbstractContentData abstractContentData = e.getValue();
				if (abstractContentData instanceof XMLContentData) {
					// Clones and adopts the element so the source element stays unchanged in its
					// own document.
					Element xmlContent = (Element)((XMLContentData)abstractContentData).getXMLContent().cloneNode(true);
					entryElem.appendChild(document.adoptNode(xmlContent));
					continue;
				}
				
				// Every entry that is not XML gets the Base64 marker, even when neither branch
				// below applies and no text is written.
				entryElem.setAttribute(ATTRIBUTE_ENTRYTYPE, ATTRIBUTE_ENTRYTYPE_BASE64);

				Content.Base64ContentData base64ContentData = null;
				if (abstractContentData instanceof Content.Base64ContentData) {
					base64ContentData = (Content.Base64ContentData)abstractContentData;
				} else if (abstractContentData instanceof BinaryContentData) {
					// Plain binary data is wrapped as Base64ContentData so that its encode method
					// can be used.
					base64ContentData = new Content.Base64ContentData(abstractContentData.getContent());
				}
				
				if (base64ContentData != null)
				{
					entryElem.setTextContent(base64ContentData.encode());
				}
			}
		}
		
		ByteArrayOutputStream byteArrayOutputStream = new java.io.ByteArrayOutputStream();
		try {
			DOMUtils.serializeDocument(document, byteArrayOutputStream, null);
		} catch (TransformerException e) {
			// A TransformerException is wrapped in an IOException first, because
			// ContentCompressionException only accepts an IOException.
			throw new Content.ContentCompressionException(new IOException(e));
		} catch (IOException e) {
			throw new Content.ContentCompressionException(e);
		}
		return new BinaryContentData(byteArrayOutputStream.toByteArray());
	}
	
	
	private Document getDocument() {
		// The document is created lazily, once per storage instance.
		if (mDocument == null) {
			mDocument = DOMUtils.createNewDocument();
		}
		return mDocument;
	}


	@Override
	public AbstractContentData decode(HashMap<String, AbstractContentData> entries, BinaryContentData compressedContent)
			throws Content.ContentCompressionException {
		AbstractContentData mainContent = null;	
		
		if (compressedContent != null) {
			try {
				Document doc = DOMUtils.loadDocument(compressedContent.toStream());
				Element firstChild = doc.getDocumentElement();
				
				// The root name is compared ignoring case, and any root other than "content" is
				// rejected.
				if (!"content".equalsIgnoreCase(firstChild.getNodeName())) {
					throw new SAXException("Not valid XMLContentStorage.");
				}
				
				Node childNode = firstChild.getFirstChild(); 
				// Only direct children named "entry" are read; text nodes and other elements are
				// skipped. If several default entries appear, the last one wins.
				while (childNode != null) {

					if ("entry".equalsIgnoreCase(childNode.getNodeName())) {
						AbstractContentData res = loadEntry((Element)childNode, entries);
						if (res != null) {
							mainContent = res;
						}
					}
					
					childNode = childNode.getNextSibling();
				}
			} catch(IOException e) {
				throw new Content.ContentCompressionException(e);
			} catch (SAXException e) {
				throw new Content.ContentCompressionException(new IOException(e));				
			}
		}		
		
		// Returns null when the input is null or holds no default entry.
		return mainContent;
	}
}
