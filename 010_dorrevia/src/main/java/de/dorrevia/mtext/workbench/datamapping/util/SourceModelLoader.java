/*
 * Builds a SourceModel tree from one of several inputs: an XSD root element declaration, a JSON
 * schema URI, a DOM document, or a SAX stream. The XSD, JSON and DOM paths hand the walk to a
 * visitor class and return the model it collected, calling clear on the XSD and JSON visitors once
 * the model has been taken. The two SAX paths use the nested handler instead. It turns each
 * element and attribute into a node, merges repeated names under the same parent into one node and
 * marks repeated elements as multiple. Failures on the SAX paths are rethrown as unchecked
 * exceptions.
 */
package de.dorrevia.mtext.workbench.datamapping.util;

import de.dorrevia.mtext.workbench.common.util.XSDUtils;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModel;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNode;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNodeType;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDSchema;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * this class is responsible of creating a source model based on a given XSDSchema, JSON schema or XML
 * document.
 * 
 */
@SuppressWarnings("restriction")
public class SourceModelLoader
{

	/**
	 * returns the available root element names
	 * 
	 * @param xsdSchema
	 * @return the available root element names
	 */
	public static String[] resolveElementNames(XSDSchema xsdSchema)
	{
		List<XSDElementDeclaration> declarations = XSDUtils.getRootElementDeclarations(xsdSchema);

		// A null or empty declaration list gives an empty array, never null, and names keep the
		// order in which XSDUtils returns the declarations.
		if (declarations == null || declarations.isEmpty())
		{
			return new String[0];
		}

		List<String> result = new ArrayList<String>(declarations.size());
		for (XSDElementDeclaration xsdElementDeclaration : declarations)
		{
			String name = xsdElementDeclaration.getName();
			result.add(name);
		}

		return result.toArray(new String[result.size()]);
	}

	public static SourceModel loadSourceModel(XSDSchema xsdSchema, String rootElementName)
	{
		// The cast selects the Map overload, so the model is built with no prepared namespaces.
		return loadSourceModel(xsdSchema, rootElementName, (Map<String, String>) null);
	}

	public static SourceModel loadSourceModel(XSDSchema xsdSchema, String rootElementName,
			Map<String, String> preparedNamespaces)
	{
		XSDElementDeclaration rootElementDeclaration = XSDUtils.getRootElementDeclaration(xsdSchema,
				rootElementName);

		// A name that matches no root declaration yields null instead of a model, so callers must
		// check the result.
		if (rootElementDeclaration != null)
		{
			SourceModel templateModel = loadSourceModel(rootElementDeclaration, preparedNamespaces);
			return templateModel;
		}

		return null;
	}

	/**
	 * creates the template model
	 * 
	 * @param rootElementDeclaration
	 *            elementDeclaration
	 * @return the template model
	 */
	public static SourceModel loadSourceModel(XSDElementDeclaration rootElementDeclaration,
			Map<String, String> preparedNamespaces)
	{
		XSDElementDeclaration elementDeclarationWork = rootElementDeclaration;
		// A declaration that is a reference is swapped for the declaration it resolves to, so the
		// visitor walks the referenced content rather than the reference itself.
		boolean isElementDeclarationReference = elementDeclarationWork.isElementDeclarationReference();
		if (isElementDeclarationReference)
		{
			elementDeclarationWork = elementDeclarationWork.getResolvedElementDeclaration();
		}

		XMLTemplateXSDVisitor templateXSDVisitor = new XMLTemplateXSDVisitor(preparedNamespaces);
		templateXSDVisitor.visitRootElementDeclaration(elementDeclarationWork);
		// The model is read before clear is called on the visitor, and that same model object is
		// returned.
		SourceModel templateModel = templateXSDVisitor.getSourceModel();
		templateXSDVisitor.clear();

		return templateModel;
	}

	public static SourceModel loadSourceModelFromJsonSchema(URI uri)
			throws IOException
	{
		XMLTemplateJSONSchemaVisitor templateVisitor;
		
		templateVisitor = new XMLTemplateJSONSchemaVisitor(uri);
		// visitSchema creates a fresh model on each call, so the model is read only after it
		// returns; clear then calls clearDataRecursive on the model's root before the model is
		// handed back.
		templateVisitor.visitSchema();
		SourceModel templateModel = templateVisitor.getSourceModel();
		templateVisitor.clear();

		return templateModel;
	}
	
	public static SourceModel loadSourceModel(Document document)
	{
		XMLTemplateXMLVisitor templateXMLVisitor = new XMLTemplateXMLVisitor();
		// Unlike the XSD and JSON paths, no clear step follows here.
		templateXMLVisitor.visitDocument(document);
		SourceModel templateModel = templateXMLVisitor.getSourceModel();

		return templateModel;
	}

	/**
	 * SAX content handler that builds the model incrementally; mParent holds the node of the
	 * innermost open element, so it depends on every startElement being matched by one endElement.
	 */
	private static class SourceModelHandler extends DefaultHandler
	{

		private SourceModel mSourceModel;
		private SourceModelNode mParent;
		/**
		 * For each open parent node, the child element names already seen inside the current
		 * instance of that parent; a name seen again there marks the shared child node as
		 * multiple.
		 */
		private Map<SourceModelNode, Set<String>> mSourceModelNodeMultiMap = new HashMap<SourceModelNode, Set<String>>();
		private VisitorNamespaceSupport mNamespaceSupport;

		public SourceModelHandler()
		{
			super();
		}

		/**
		 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
		 */
		@Override
		public void startDocument() throws SAXException
		{
			// All state is recreated when a document starts, so each parse begins with an empty
			// model and an empty prefix table.
			mSourceModel = new SourceModel();
			mNamespaceSupport = new VisitorNamespaceSupport(mSourceModel);
			mParent = null;
		}

		/**
		 * @see org.xml.sax.helpers.DefaultHandler#endDocument()
		 */
		@Override
		public void endDocument() throws SAXException
		{
		}

		/**
		 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String,
		 *      java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException
		{

			SourceModelNode sourceModelNode;
			// The first element becomes the root; it bypasses getNode and the repeat tracking
			// because there is no parent to merge into.
			if (mParent == null)
			{
				String name = extractNamespace(qName, uri);
				sourceModelNode = new SourceModelNode(name, false, SourceModelNodeType.ELEMENT, uri);
				mSourceModel.setRoot(sourceModelNode);
			}
			else
			{
				sourceModelNode = null;
				SourceModelNode parent = mParent;
				// getNode returns an existing child with the same prefixed name when there is one,
				// so every occurrence of an element under one model parent maps to a single node.
				sourceModelNode = getNode(uri, qName, parent, SourceModelNodeType.ELEMENT);

				// Example: for <a><b/><b/></a>, the first b creates a's set {"b"}, and the second
				// b finds "b" in it, so the shared b node is set multiple; nothing ever resets the
				// flag to false.
				if (!mSourceModelNodeMultiMap.containsKey(parent))
				{
					Set<String> set = new HashSet<String>(Arrays.asList(sourceModelNode.getName()));
					mSourceModelNodeMultiMap.put(parent, set);
				}
				else
				{
					Set<String> set = mSourceModelNodeMultiMap.get(parent);
					String name = sourceModelNode.getName();
					if (set.contains(name))
					{
						sourceModelNode.setMultiple(true);
					}
					else
					{
						set.add(name);
					}
				}
			}

			// Process all attributes
			int attrLength = attributes.getLength();
			for (int i = 0; i < attrLength; i++)
			{
				String attrQName = attributes.getQName(i);
				// Namespace declaration attributes are skipped so they never become ATTRIBUTE
				// nodes.
				if ("xmlns".equals(attrQName) || attrQName.startsWith("xmlns:"))
				{
					continue;
				}

				// Attributes are merged by name like elements, so an attribute found on any
				// instance of an element appears once under its node.
				getNode(attributes.getURI(i), attrQName, sourceModelNode, SourceModelNodeType.ATTRIBUTE);
			}

			// The new node is the parent for nested elements until its matching endElement.
			mParent = sourceModelNode;
		}

		/**
		 * Splits a name such as "p:item" into prefix "p" and local name "item", then lets the
		 * namespace support choose the prefix used in the model; a name without a colon passes a
		 * null prefix.
		 */
		private String extractNamespace(String qName, String uri)
		{
			String prefix = null;
			int colonIndex = qName.indexOf(':');
			if (colonIndex > -1)
			{
				prefix = qName.substring(0, colonIndex);
				qName = qName.substring(colonIndex + 1);
			}

			return mNamespaceSupport.extractNamespace(prefix, uri, qName);
		}

		private SourceModelNode getNode(String uri, String qName, SourceModelNode parent,
				SourceModelNodeType nodeType)
		{
			String name = extractNamespace(qName, uri);
			// Linear search of the parent's children, comparing the final prefixed names.
			for (Iterator<SourceModelNode> iterator = parent.getChildren().iterator(); iterator.hasNext();)
			{
				SourceModelNode child = iterator.next();
				if (child.getName().equals(name))
				{
					return child;
				}
			}

			SourceModelNode result = new SourceModelNode(name, false, nodeType, uri);
			// An append that the parent refuses becomes an unchecked exception and aborts the
			// parse.
			if (!parent.appendChild(result))
			{
				throw new RuntimeException();
			}

			return result;
		}

		/**
		 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String,
		 *      java.lang.String)
		 */
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			// Dropping the name set of the closing element means a later instance of it starts
			// fresh: in <a><b><c/></b><b><c/></b></a> b becomes multiple but c does not.
			mSourceModelNodeMultiMap.remove(mParent);
			mParent = mParent.getParentNode();
		}

		/**
		 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
		 */
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
		}

		public SourceModel getSourceModel()
		{
			return mSourceModel;
		}

	}
	
	/**
	 * Parses with the reader and input carried by the SAXSource, so namespace handling and parser
	 * features depend on how that reader was set up; I/O and SAX errors become RuntimeException.
	 */
	public static SourceModel loadSourceModel(SAXSource saxSource)
	{
		SourceModelHandler handler = new SourceModelHandler();
		XMLReader xmlReader = saxSource.getXMLReader();
		InputSource inputSource = saxSource.getInputSource();
		xmlReader.setContentHandler(handler);

		try {
			xmlReader.parse(inputSource);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}
		
		return handler.getSourceModel();
	}

	public static SourceModel loadSourceModel(InputSource source)
	{
		SourceModelHandler handler = new SourceModelHandler();

		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness makes startElement receive namespace URIs, which the prefix
			// mapping needs.
			factory.setNamespaceAware(true);
			try
			{
				// Stops the parser from loading an external DTD when not validating; if the parser
				// does not know or support the feature the error is ignored and parsing goes on.
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (SAXNotRecognizedException ex)
			{
				// ignore
			}
			catch (SAXNotSupportedException ex)
			{
				// ignore
			}
			// do not resolve external entities
			try
			{
				// Turns off fetching of external general and parameter entities; the two settings
				// share one try, so if the first fails the second is not attempted.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (SAXNotRecognizedException ex)
			{
				// ignore
			}
			catch (SAXNotSupportedException ex)
			{
				// ignore
			}
			SAXParser parser = factory.newSAXParser();
			parser.parse(source, handler);
		}
		catch (SAXException e)
		{
			// Each checked failure is rethrown as a RuntimeException wrapping the original
			// exception.
			IOException exception = new IOException(e.toString());
			exception.initCause(e);
			throw new RuntimeException(e);
		}
		catch (ParserConfigurationException e)
		{
			IOException exception = new IOException(e.toString());
			exception.initCause(e);
			throw new RuntimeException(e);
		}
		catch (IOException e)
		{
			IOException exception = new IOException(e.toString());
			exception.initCause(e);
			throw new RuntimeException(e);
		}

		return handler.getSourceModel();
	}
}
