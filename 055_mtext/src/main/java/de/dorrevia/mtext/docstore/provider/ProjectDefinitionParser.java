/*
 * Reads an XML project definition with a SAX parser and writes the results into a ProjectResource.
 * The Handler keeps a chain of Element objects built from each tag and its parent's type, and
 * element text is reported to ElementProcessorImpl, which collects project references and sets the
 * description. parse resets the collected references, runs the parser, and then stores them on the
 * resource as an array. Because the target resource and the reference list are instance fields,
 * calls to parse on one instance must not overlap.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.docstore.resource.ProjectResource;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a project description, i.e. a set of dependencies of one project to another.
 */
public class ProjectDefinitionParser {

	private ProjectResource mProjectResource;
	
	private final List<String> mReferencedProjects = new ArrayList<>();

	private class ElementProcessorImpl implements ElementProcessor {
		
		@Override
		public void process(ElementType elementType, String elementText) {
			// Empty text is dropped. PROJECT text is appended in document order, COMMENT text is
			// passed to setDescription each time it occurs, and any other type is ignored.
			if (elementText.length() > 0)
				switch (elementType) {
				case PROJECT:
					mReferencedProjects.add(elementText);
					break;
				case COMMENT:
					mProjectResource.setDescription(elementText);
					break;
				}		
		}
	}
	
	// --- member fields ---
	
	private final ElementProcessor mElementProcessor = new ElementProcessorImpl();
	private SAXParser mSaxParser;

	// --- inner classes ---	

	private class Handler extends DefaultHandler {

		Element mCurrentElement;
		
		@Override
		public void startElement(final String uri, final String localName, final String name, final Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			
			// fromElementName receives the enclosing element's type, null at the root, along with
			// the tag name.
			ElementType currentElementType = mCurrentElement != null 
					? mCurrentElement.getElementType() 
					: null;
					
			ElementType elementType = ElementType.fromElementName(currentElementType, name);
			
			mCurrentElement = Element.start(mElementProcessor, elementType, mCurrentElement);
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (mCurrentElement != null)
				mCurrentElement.characters(ch, start, length);
		}
		
		@Override
		public void endElement(final String uri, final String localName, final String name) throws SAXException {
			mCurrentElement = mCurrentElement.end();
			
			super.endElement(uri, localName, name);
		}
	}
	
	// --- methods ---
	
	/**
	 * Parses the given project definition and stores the description and the
	 * referenced projects in the given project resource.
	 * 
	 * @param content resource content, which is consumed by this method
	 * @param projectResource
	 * @throws IOException
	 */
	@SuppressFBWarnings("SECXXESAX")
	public void parse(final InputStream content, ProjectResource projectResource) throws SAXException, IOException {
		// Cleared first so that references from an earlier parse on this instance do not carry
		// over.
		mReferencedProjects.clear();
		
		mProjectResource = projectResource;
		mSaxParser.parse(content, new Handler());
		
		// Runs only after parsing succeeds; if the parser throws, the resource's referenced
		// projects are left untouched.
		mProjectResource.setReferencedProjects(mReferencedProjects.toArray(new String[mReferencedProjects.size()]));
	}
	
	// --- construction ---
	
	public ProjectDefinitionParser() throws ParserConfigurationException, SAXException {
		final SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// Only a ParserConfigurationException is swallowed here; a SAX exception from this
			// call propagates out of the constructor.
			factory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
		} catch (ParserConfigurationException e) {
			// feature not supported by the parser implementation
		}
		disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
		disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
		disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
		mSaxParser = factory.newSAXParser();
	}

	/**
	 * Turning off external entities and external DTD loading keeps the parser from reading outside
	 * files; a parser that does not know a feature is left at its default.
	 */
	private static void disableFeature(SAXParserFactory factory, String feature) {
		try {
			factory.setFeature(feature, false);
		} catch (ParserConfigurationException | SAXException e) {
			// feature not supported by the parser implementation
		}
	}

}
