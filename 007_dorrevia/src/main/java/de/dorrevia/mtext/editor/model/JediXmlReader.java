/*
 * Turns a JediXML stream into a ClipboardObject tree with one SAX pass. The private handler keeps
 * a stack of open objects. Each start tag creates an object that is attached to the object on top
 * of the stack, or becomes the root. Text is appended to the top object, and each end tag pops one
 * object. After parsing, readObjectFromStream returns the root that the handler saved.
 */
package de.dorrevia.mtext.editor.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the JediXML clipboard format (as written by JediXmlWriter through XmlWriter) into a
 * ClipboardObject tree: each element becomes an object with its attributes (as strings), its
 * character data and its child elements.
 */
public class JediXmlReader extends ClipboardObjectReader
{
	@Override
	public ClipboardObject readObjectFromStream(InputStream in) throws IOException
	{
		TreeBuilder builder = new TreeBuilder();
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// With this feature the parser rejects any DOCTYPE. If the parser does not support it,
			// setFeature throws ParserConfigurationException, which the catch below rethrows as an
			// IOException.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.newSAXParser().parse(new InputSource(in), builder);
		}
		catch (ParserConfigurationException | SAXException e)
		{
			// Parser setup and XML errors reach the caller as IOException, the only checked
			// exception this method declares.
			throw new IOException(e.toString(), e);
		}
		// A successful parse has seen at least the root start tag, so mRoot has been set.
		return builder.mRoot;
	}

	private static class TreeBuilder extends DefaultHandler
	{
		/**
		 * The open elements, innermost on top; the top is the parent of the next element that
		 * starts.
		 */
		private final Deque<ClipboardObject> mOpen = new ArrayDeque<ClipboardObject>();
		private ClipboardObject mRoot;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
		{
			ClipboardObject object = new ClipboardObject(qName);
			for (int i = 0; i < attributes.getLength(); i++)
			{
				// Names come from getQName, so a prefixed attribute keeps its prefix in the name.
				object.addAttribute(new ClipboardObject.Attribute(attributes.getQName(i), attributes.getValue(i)));
			}
			// An empty stack means no element is open yet, so this is the document element.
			if (mOpen.isEmpty())
			{
				mRoot = object;
			}
			else
			{
				mOpen.peek().addChild(object);
			}
			// The object is pushed only after it is attached, so it becomes the parent of its own
			// children.
			mOpen.push(object);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
		{
			// Tags are balanced in well-formed XML, so each pop removes the object that the
			// matching startElement pushed.
			mOpen.pop();
		}

		@Override
		public void characters(char[] ch, int start, int length)
		{
			// ArrayDeque.peek returns null on an empty stack, and this check avoids calling
			// appendText on null.
			if (!mOpen.isEmpty())
			{
				// SAX may split one text run over several calls, and whitespace between child
				// elements also arrives here. Appending keeps all of it in order.
				mOpen.peek().appendText(ch, start, length);
			}
		}
	}
}
