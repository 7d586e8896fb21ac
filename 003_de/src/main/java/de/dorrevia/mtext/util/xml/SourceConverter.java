package de.dorrevia.mtext.util.xml;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

public class SourceConverter {

    private static volatile DocTypeHandling mDocTypeHandling = DocTypeHandling.NO_EXTERNALS;

    private static volatile SAXParserFactory mParserFactory;


    /**
     * Take any type of input Source and convert to SAX Source without
     * changing the input at all.
     *
     * @param source Input source to be converted to a SAX Source.
     * @return Result SAX source.
     * @throws SAXException Cannot convert source.
     */
    @SuppressFBWarnings("SECXXESAX")
    public static SAXSource toSAXSource( Source source ) throws SAXException, ParserConfigurationException {
        if ( source instanceof SAXSource ) {
            return (SAXSource) source;
        }
        else if ( source instanceof StreamSource ) {
            SAXParserFactory factory = getParserFactory();
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            InputSource inputSource = SAXSource.sourceToInputSource( source );
            return new SAXSource(xmlReader, inputSource);
        }
        else if ( source instanceof DOMSource ) {
            DOM2SAX domToSax = new DOM2SAX(((DOMSource) source).getNode());
            InputSource is = new InputSource();
            is.setSystemId(source.getSystemId());
            return new SAXSource(domToSax, is);
        }
        else {
            throw new SAXNotSupportedException( "Unsupported source class: " + source.getClass() );
        }
    }

    /**
     * Return parser factory used for SAX XML parsing. By default, it is namespace aware and more strict.
     *
     * @return Result parser factory to be used.
     */
    public static SAXParserFactory getParserFactory() {

        if ( mParserFactory == null ) {
            synchronized (SourceConverter.class) {
                if ( mParserFactory == null ) {
                    mParserFactory = createParserFactory();
                }
            }
        }
        return mParserFactory;
    }


    /**
     * Creates a new parser factory depending on current DTD handling
     * (See {@link DocTypeHandling}).
     */
    private static SAXParserFactory createParserFactory() {
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        try {
            parserFactory.setNamespaceAware(true);
            if ( mDocTypeHandling != DocTypeHandling.ALLOW ) {
                parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                parserFactory.setXIncludeAware(false);
                if ( mDocTypeHandling == DocTypeHandling.DISALLOW ) {
                    parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                }
                else {
                    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                }
            }
        }
        // Ignore features that are not supported here, take care that this
        // is OK in your application.
        catch (SAXNotRecognizedException | SAXNotSupportedException | ParserConfigurationException exception) {
        }
        return parserFactory;
    }

    /**
     * Change doc type handling to a new value and create or update
     * parser factory used by the application.
     *
     * @param docTypeHandling Doc Type handling mode to be set.
     */
    public static void setDocTypeHandling( DocTypeHandling docTypeHandling ) {
        if ( mDocTypeHandling != docTypeHandling ) {
            synchronized ( SourceConverter.class ) {
                if ( mDocTypeHandling != docTypeHandling ) {
                    mDocTypeHandling = docTypeHandling;
                    mParserFactory = createParserFactory();
                }
            }
        }
    }

}
