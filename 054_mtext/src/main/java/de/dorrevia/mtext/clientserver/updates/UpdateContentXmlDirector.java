/*
 * A SAX handler that maps the element names content, list, document and variable to the matching
 * start and end calls on the builder. It passes character data through unchanged and ignores every
 * other element.
 */
package de.dorrevia.mtext.clientserver.updates;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateContentXmlDirector extends DefaultHandler
{
  protected AbstractUpdateContentBuilder mBuilder = null;

  public UpdateContentXmlDirector(AbstractUpdateContentBuilder builder)
  {
    mBuilder = builder;
  }

  public void characters(char[] chars, int start, int length)
  {
    mBuilder.characters(chars, start, length);
  }

  public void startElement(String nameSpaceURI, String localName, String qualifiedName, Attributes attribs)
   	throws SAXException
  {
		// Matches on the qualified name only, so a prefixed name such as "x:content" is ignored.
		if (qualifiedName.equals("content"))
			mBuilder.contentStart(nameSpaceURI, localName, qualifiedName, attribs);
		else if (qualifiedName.equals("list"))
			mBuilder.listStart(nameSpaceURI, localName, qualifiedName, attribs);
		else if (qualifiedName.equals("document"))
 			mBuilder.documentStart(nameSpaceURI, localName, qualifiedName, attribs);
		else if (qualifiedName.equals("variable"))
 			mBuilder.variableStart(nameSpaceURI, localName, qualifiedName, attribs);
  }

  public void endElement(String nameSpaceURI, String localName, String qualifiedName)
     throws SAXException
  {
		if (qualifiedName.equals("document"))
			mBuilder.documentEnd();
		else if (qualifiedName.equals("list"))
			mBuilder.listEnd();
		else if (qualifiedName.equals("content"))
			mBuilder.contentEnd();
		else if (qualifiedName.equals("variable"))
			mBuilder.variableEnd();
  }
}
