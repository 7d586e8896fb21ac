/*
 * Builds a DOM document from streaming calls. startTag creates a child element under the current
 * node and makes it current, attribute and text act on the current node, and closeTag moves back
 * to the parent. The outer builder forwards each call to a main fragment that starts at the empty
 * document, so the first startTag creates the root element. Namespace and prefix are read as each
 * element is created, so setMainNamespace must come before the elements it should affect.
 */
package de.dorrevia.mtext.util.misc;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation of the {@link XmlBuilder} interface based on DOM.
 */
public class DOMXmlBuilder implements XmlBuilder {

	/**
	 * Created empty in the constructor and filled only through the builder calls.
	 */
	private final Document mDocument;

	private String mNamespaceUri;

	private String mNamespacePrefix;

	private final FragmentBuilder mMainFragment;
	
	/** Verwaltung eines konkreten XML-Fragments */
	private class FragmentBuilder implements XmlFragmentBuilder {
		
		/**
		 * Target of new children, attributes and text. Each startTag moves it down one level and
		 * each closeTag moves it up one level.
		 */
		private Node mCurrentNode;
		
		public FragmentBuilder(Node rootNode) {
			mCurrentNode = rootNode;
		}
		
		public void attribute(String name, String value) {
			// The current node must be an element; DOM returns null from getAttributes for the
			// document node.
			Attr attr = mDocument.createAttribute(name);
			attr.setNodeValue(value);
			mCurrentNode.getAttributes().setNamedItem(attr);
		}

		public void closeTag() {
			mCurrentNode = mCurrentNode.getParentNode();
		}

		public void closeTag(String name) throws IllegalStateException {
			// For an element made with createElementNS, the local name has no prefix. So
			// closeTag("item") matches an element started as "item" even when prefix "ns" made it
			// "ns:item".
			String tagName = mCurrentNode.getLocalName();
			if (!name.equals(tagName)) {
				throw new IllegalStateException("Unexpected tag name \"" + name + "\", expected \"" + tagName + "\"");
			}
			closeTag();			
		}

		public void startTag(String name) {
			Element e = mDocument.createElementNS(mNamespaceUri, getQualifiedName(name));
			mCurrentNode.appendChild(e);
			mCurrentNode = e;
		}
		
		public void text(String value) {
			// Appends to the node's existing text: text("a") then text("b") gives "ab".
			// setTextContent replaces all children of the node with a single text node.
			String text = mCurrentNode.getTextContent();
			text += value;
			mCurrentNode.setTextContent(text);
		}

	}
	
	/**
	 * Zugriff auf das durch diesen Builder erzeugte Dokument. Das Dokument wird
	 * initialisiert, wenn der Builder anlegt wird. Nach dem Rendern über die Methoden
	 * des Builders besitzt das Dokument den korrekten Inhalt.
	 * 
	 * @return Das bei der Konstruktion des Builders angelegte Dokument.
	 */
	public Document getDocument() {
		return mDocument;
	}
	
	/**
	 * @throws ParserConfigurationException 
	 * 
	 */
	public DOMXmlBuilder() throws ParserConfigurationException {
		this(null);
	}

	/**
	 * @throws ParserConfigurationException
	 * 
	 */
	public DOMXmlBuilder(DocumentBuilderFactory factory)
			throws ParserConfigurationException {
		DocumentBuilder builder;
		if (factory != null) {
			// The caller's factory is changed in place, set to namespace aware before the document
			// builder is created.
			factory.setNamespaceAware(true);
			builder = factory.newDocumentBuilder();
		} else {
			builder = DOMUtils.newDocumentBuilder(true);
		}
		mDocument = builder.newDocument();
		mMainFragment = new FragmentBuilder(mDocument);
	}

	/**
	 * @see de.dorrevia.mtext.util.misc.XmlBuilder#attribute(java.lang.String,
	 *      java.lang.String)
	 */
	public void attribute(String name, String value) {
		this.mMainFragment.attribute(name, value);
	}

	/**
	 * @see de.dorrevia.mtext.util.misc.XmlBuilder#closeTag()
	 */
	public void closeTag() {
		this.mMainFragment.closeTag();
	}

	/**
	 * @see de.dorrevia.mtext.util.misc.XmlBuilder#closeTag(java.lang.String)
	 */
	public void closeTag(String name) throws IllegalStateException {
		this.mMainFragment.closeTag(name);
	}

	/**
	 * @see de.dorrevia.mtext.util.misc.XmlBuilder#header(java.lang.String)
	 */
	public void header(String encoding) {
		// not supported
	}

	/**
	 * @see de.dorrevia.mtext.util.misc.XmlBuilder#startTag(java.lang.String)
	 */
	public void startTag(String name) {
		this.mMainFragment.startTag(name);
	}

	private String getQualifiedName(String name) {
		// With prefix "ns", "item" becomes "ns:item"; with a null or empty prefix the name is used
		// unchanged.
		return StringUtilities.isEmpty(mNamespacePrefix) ? name : mNamespacePrefix + ":" + name;
	}

	/**
	 * @see de.dorrevia.mtext.util.misc.XmlBuilder#text(java.lang.String)
	 */
	public void text(String value) {
		this.mMainFragment.text(value);
	}

	/**
	 * @see de.dorrevia.mtext.util.misc.XmlBuilder#setMainNamespace(java.lang.String,
	 *      java.lang.String)
	 */
	public void setMainNamespace(String uri, String prefix) {
		// Only elements started after this call use the new values; elements already created keep
		// their namespace.
		mNamespaceUri = uri;
		mNamespacePrefix = prefix;
	}
	
	/**
	 * @see de.dorrevia.mtext.util.misc.XmlBuilder#createFragment()
	 */
	public XmlFragmentBuilder createFragment() {
		// A new fragment starts at the root element, so the main fragment must have created the
		// root first.
		return new FragmentBuilder(mDocument.getDocumentElement());
	}

	/**
	 * @see de.dorrevia.mtext.util.misc.XmlBuilder#appendFragment(de.dorrevia.mtext.util.misc.XmlFragmentBuilder)
	 */
	public void appendFragment(XmlFragmentBuilder fragment) {
		if (!(fragment instanceof FragmentBuilder))
			throw new IllegalArgumentException();
	}

}
