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
 * Entry points that load a splitting model and stream data through a SplittingHandler.
 */
public class DataSplittingUtils {
    public static final String SPLIT_KEYWORD = "__SPLIT__";
    
	/**
     * Perfoms splitting on a given source using the rules of the given data splitting model
     *
     * @param source A generic Source object
     * @param dataSplitting The model containing the rules for splitting operation
     * @param callback SplittingCallback to return document data to
     * @throws SAXException if an error occurs during the parsing operation
     * @throws IOException if a low-level I/O error occurs
     */
    @SuppressFBWarnings("SECXXEREAD")
    public static void runSplitting(Source source, DataSplittingModel dataSplitting, SplittingCallback callback) throws SAXException, IOException {
    	// The same handler receives both parse events and parse errors.
    	SplittingHandler splittingHandler = new SplittingHandler(dataSplitting, callback);
        // A SAXSource that has its own reader is parsed with that reader, keeping its
        // configuration. That reader's content and error handlers are replaced.
        if (source instanceof SAXSource && ((SAXSource) source).getXMLReader() != null) {
            XMLReader reader = ((SAXSource) source).getXMLReader();
            reader.setErrorHandler(splittingHandler);
            reader.setContentHandler(splittingHandler);
            reader.parse(((SAXSource) source).getInputSource());
        } else {
            // sourceToInputSource returns null for sources it cannot convert, such as a DOMSource,
            // and that case ends in an IOException.
            InputSource inputSource = SAXSource.sourceToInputSource(source);
            if (inputSource == null) {
                throw new IOException("Unable to obtain data splitting model from " + getSourceId(source));
            }
            DOMUtils.parseXML(inputSource, splittingHandler);
        }
    }

    private static String getSourceId(Source source) {
        if (source == null) {
            return "null";
        } else {
            return source.getSystemId() + " (" + source.getClass() + ")";
        }
    }

    /**
     * Runs the splitting process for a given source
     *
     * @param source The source to split
     * @param dataSplittingModelSource The source with the data splitting model
     * @param callback the call back to use for the split results
     * @throws SAXException if an error occurs during the parsing operation
     * @throws IOException if a low-level I/O error occurs
     */
    public static void runSplitting(Source source, Source dataSplittingModelSource, SplittingCallback callback) throws SAXException, IOException {
    	DataSplittingModel model = null;
    	// A StreamSource with only a reader or a system id falls through to the final branch. The
    	// input stream is closed by the loader.
    	if (dataSplittingModelSource instanceof StreamSource && ((StreamSource) dataSplittingModelSource).getInputStream() != null) {
    		InputStream inputStream = ((StreamSource) dataSplittingModelSource).getInputStream();
    		model = DataSplittingLoader.loadDataSplittingModel(inputStream);
    	} else if (dataSplittingModelSource instanceof DOMSource) {
    		Node node = ((DOMSource) dataSplittingModelSource).getNode();
    		Document doc;
            // For a non-document node the owning document is used. Because the model paths are
            // absolute, the whole document is read, not just the subtree.
            if (node instanceof Document) {
                doc = (Document) node;
            } else {
                doc = node.getOwnerDocument();
            }
            model = DataSplittingLoader.loadDataSplittingModel(doc);
    	} else {
            InputSource dataSplittingInput = SAXSource.sourceToInputSource(dataSplittingModelSource);
            if (dataSplittingInput == null) {
                throw new IOException("Unable to obtain data splitting model from " + getSourceId(dataSplittingModelSource));
            }
            model = DataSplittingLoader.loadDataSplittingModel(dataSplittingInput);
        }
    	
    	runSplitting(source, model, callback);
    }
}
