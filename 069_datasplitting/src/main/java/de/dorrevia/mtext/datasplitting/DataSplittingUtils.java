package de.dorrevia.mtext.datasplitting;

import de.dorrevia.mtext.api.databinding.SplittingCallback;
import de.dorrevia.mtext.util.dom.DOMUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * XML data splitting utilities.
 *
 */
public class DataSplittingUtils {

    public static final String SPLIT_KEYWORD = "__SPLIT__";

    /**
     * Runs the data splitting algorithm on the given source and calls the callback object.
     *
     * @param dataSource          The data source
     * @param dataSplittingSource The data splitting definition source
     * @param callback            The callback that is called for each document record whenever the data splitting
     *                            algorithm detects a complete or a partial document
     * @throws SAXException If XML parsing fails
     * @throws IOException  If source reading fails
     */
    public static void runSplitting(
            final Source dataSource,
            final Source dataSplittingSource,
            SplittingCallback callback)
            throws SAXException, IOException {
        DataSplittingModel dataSplitting = null;
        // Only a StreamSource that carries a byte stream goes through the InputStream overload,
        // which closes that stream. A StreamSource with just a reader or system id falls to the
        // generic branch below.
        if (dataSplittingSource instanceof StreamSource && ((StreamSource) dataSplittingSource).getInputStream() != null) {
            InputStream inputStream = ((StreamSource) dataSplittingSource).getInputStream();
            dataSplitting = DataSplittingLoader.loadDataSplittingModel(inputStream);
        } else if (dataSplittingSource instanceof DOMSource) {
            Node node = ((DOMSource) dataSplittingSource).getNode();
            Document doc;
            if (node instanceof Document) {
                doc = (Document) node;
            } else {
                // For a non-document node, the whole owner document is loaded. The loader's paths
                // are absolute, so the subtree alone would not be used.
                doc = node.getOwnerDocument();
            }
            dataSplitting = DataSplittingLoader.loadDataSplittingModel(doc);
        } else {
            // sourceToInputSource returns null for source types it cannot convert. That case is
            // reported as an IOException rather than failing later.
            InputSource dataSplittingInput = SAXSource.sourceToInputSource(dataSplittingSource);
            if (null == dataSplittingInput) {
                throw new IOException("Unable to obtain data splitting model from " + getSourceId(dataSplittingSource));
            }
            dataSplitting = DataSplittingLoader.loadDataSplittingModel(dataSplittingInput);
        }

        runSplitting(dataSource, dataSplitting, callback);
    }

    /**
     * Runs the data splitting algorithm on the given source and calls the callback object.
     *
     * @param source         The data source
     * @param dataSplitting  The data splitting
     * @param splittingCallback The callback that is called for each document record whenever the data splitting algorithm
     *                       detects a complete or a partial document
     * @throws SAXException If XML parsing fails
     * @throws IOException  If source reading fails
     */
    @SuppressFBWarnings("SECXXEREAD")
    public static void runSplitting(
            final Source source,
            final DataSplittingModel dataSplitting,
            SplittingCallback splittingCallback)
            throws SAXException, IOException {
        SplittingHandler splittingHandler = new SplittingHandler(dataSplitting, splittingCallback);
        // The caller's own reader keeps its configuration and features. Its content and error
        // handlers are replaced by the splitting handler.
        if (source instanceof SAXSource && ((SAXSource) source).getXMLReader() != null) {
            // reuse original XML reader
            XMLReader reader = ((SAXSource) source).getXMLReader();
            reader.setErrorHandler(splittingHandler);
            reader.setContentHandler(splittingHandler);
            reader.parse(((SAXSource) source).getInputSource());
        } else {
            InputSource inputSource = SAXSource.sourceToInputSource(source);
            if (null == inputSource) {
                throw new IOException("Unable to obtain data splitting model from " + getSourceId(source));
            }
            DOMUtils.parseXML(inputSource, splittingHandler);
        }
    }

    /**
     * Builds text for error messages only, and accepts null.
     */
    private static String getSourceId(Source source) {
        if (null == source) {
            return "null";
        }
        return source.getSystemId() + " (" + source.getClass() + ")";
    }
}
