package de.dorrevia.mtext.workbench.controlcenter.views;

import de.dorrevia.mtext.resource.FolderName;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A class to find the base entity in a TONIC file.
 */
public class TonicBaseSearch {
    /**
     * One shared factory; each search creates its own parser from it.
     */
    static SAXParserFactory factory = createFactory();

    private static SAXParserFactory createFactory() {
        SAXParserFactory newFactory = SAXParserFactory.newInstance();
        // keep external entities and DTDs out of the parsing
        try {
            // The first unsupported feature skips the ones after it, and the factory keeps its
            // defaults for those.
            newFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            newFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            newFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException | SAXException e) {
            // the parser does not support these features
        }
        return newFactory;
    }

    /**
     * Finds the base entity.
     *
     * @param contents input stream to scan for the base entity name
     * @return FolderName with the base entity name or null if no base
     *   entity could be found (or the parsing encountered errors)
     */
    public static FolderName findBase(InputStream contents) {
        // A new handler per call keeps the found base separate between searches.
        Handler handler = new Handler();

        try {
            SAXParser parser = factory.newSAXParser();
            parser.parse(contents, handler);

        } catch (BaseFoundException e) {
            return handler.mBase;

        } catch (SAXException e) {
            return null;

        } catch (IOException e) {
            return null;

        } catch (ParserConfigurationException e) {
            return null;
        }

        // Reached when the whole document was parsed without a Root element that has a base
        // attribute.
        return null;
    }

    private TonicBaseSearch() {
    }

    /**
     * Internal SAX handler class. Note that this handler does not
     * read the <i>whole</i> file; the parsing method will
     * throw a {@link BaseFoundException} once it detected the
     * base entity.
     */
    private static class Handler extends DefaultHandler  implements ContentHandler {

        private FolderName mBase;

        @Override
        public void startElement( String uri, String localName, String qName, Attributes attributes)
            throws SAXException {

            // The tag name is compared exactly; the first Root element with a base attribute wins,
            // and one without it does not stop the scan.
            if ("Root".equals(qName)) {
                // this tag contains the base entity
                String base = attributes.getValue("base");

                if (base != null) {
                    mBase = FolderName.fromProjectName(base);
                    // Aborts parsing at once so the rest of the file is not read.
                    throw new BaseFoundException();
                }

            }
        }

    }

    /**
     * The exception that will be thrown to abandon the parsing
     * process as soon as the base entity is found.
     */
    public static class BaseFoundException extends SAXException {
        // NO OP
    }

}
