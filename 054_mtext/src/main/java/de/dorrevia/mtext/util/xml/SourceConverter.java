/*
 * Turns a JAXP Source into a SAXSource so any input can be driven through SAX. Stream sources get
 * a new XMLReader from a shared, lazily built SAXParserFactory whose DOCTYPE and external-entity
 * settings follow the static DocTypeHandling mode. DOM sources are replayed by a DOM2SAX reader.
 * Changing the mode through setDocTypeHandling rebuilds the factory, but readers made earlier keep
 * their old settings.
 */
package de.dorrevia.mtext.util.xml;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.xalan.xsltc.trax.DOM2SAX;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

public class SourceConverter
{
    private static volatile DocTypeHandling mDocTypeHandling = DocTypeHandling.NO_EXTERNALS;
    /**
     * Volatile so the unlocked null check in getParserFactory sees either null or a fully
     * configured factory under double-checked locking.
     */
    private static volatile SAXParserFactory mParserFactory;

    @SuppressFBWarnings("SECXXESAX")
    public static SAXSource toSAXSource(Source source) throws SAXException, ParserConfigurationException
    {
        if (source instanceof SAXSource)
            return (SAXSource)source;

        if (source instanceof StreamSource)
        {
            final SAXParserFactory factory = getParserFactory();
            final SAXParser parser = factory.newSAXParser();
            final XMLReader xmlReader = parser.getXMLReader();
            final InputSource inputSource = SAXSource.sourceToInputSource(source);
            return new SAXSource(xmlReader, inputSource);
        }

        if (source instanceof DOMSource)
        {
            final DOM2SAX domToSax = new DOM2SAX(((DOMSource)source).getNode());
            // The InputSource carries only the system ID for resolving relative references; the
            // content comes from the DOM node.
            final InputSource is = new InputSource();
            is.setSystemId(source.getSystemId());
            return new SAXSource(domToSax, is);
        }

        // A null source passes none of the checks and fails here with a NullPointerException from
        // getClass().
        throw new SAXNotSupportedException("Unsupported source class: " + source.getClass());
    }

    public static SAXParserFactory getParserFactory()
    {
        if (mParserFactory == null)
        {
            synchronized (SourceConverter.class)
            {
                if (mParserFactory == null)
                    mParserFactory = createParserFactory();
            }
        }
        return mParserFactory;
    }

    private static SAXParserFactory createParserFactory()
    {
        final SAXParserFactory parserFactory = SAXParserFactory.newInstance();

        // A setting the parser rejects throws and ends configuration there; the factory is still
        // returned with the settings applied before it.
        try
        {
            parserFactory.setNamespaceAware(true);
            // ALLOW keeps the parser defaults. NO_EXTERNALS, and also a null mode, turn off
            // external DTD loading, XInclude, and external general and parameter entities.
            // DISALLOW turns off DTD loading and XInclude and rejects any DOCTYPE declaration.
            if (mDocTypeHandling != DocTypeHandling.ALLOW)
            {
                parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                parserFactory.setXIncludeAware(false);
                if (mDocTypeHandling == DocTypeHandling.DISALLOW)
                    parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                else
                {
                    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                }
            }
        }
        catch (SAXNotRecognizedException | SAXNotSupportedException | ParserConfigurationException ignored)
        {
        }
        return parserFactory;
    }

    public static void setDocTypeHandling(DocTypeHandling docTypeHandling)
    {
        if (mDocTypeHandling != docTypeHandling)
        {
            synchronized (SourceConverter.class)
            {
                if (mDocTypeHandling != docTypeHandling)
                {
                    mDocTypeHandling = docTypeHandling;
                    mParserFactory = createParserFactory();
                }
            }
        }
    }
}
