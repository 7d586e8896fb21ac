/*
 * Builds an XML description of a document's page structure, using a StAX writer that writes UTF-8
 * into an in-memory buffer. The first visit creates the buffer and writer and opens a root
 * "document" element, which carries the identifier metadata when there is one. Each visit then
 * appends a "pages" element with one empty "page" element per page. finish closes the root,
 * decodes the buffer into the result string and resets the state. XML errors raised inside visitor
 * callbacks are stored there and rethrown by visit after the traversal ends.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ViewVisitorAdapter;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.propgroup.MetadataProperties;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class StructureDescriptionBuilder {

    /**
     * Holds the XML between the first visit and finish; it is null outside that span.
     */
    private ByteArrayOutputStream mBytes;

    private XMLStreamWriter mWriter;

    private String mResult;

    public void visit(DocumentView document) throws XMLStreamException, FactoryConfigurationError {
        // A null writer means nothing has been started since construction or the last finish, so
        // only then is the root opened; later visits share that root.
        if (mWriter == null) {
            mBytes = new ByteArrayOutputStream();

            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            mWriter = factory.createXMLStreamWriter(mBytes, "UTF-8");
            mWriter.writeStartElement("document");

            String id = document.getProperty(MetadataProperties.IDENTIFIER);
            if (id != null) {
                mWriter.writeAttribute("description", id);
            }
        }

        // A new visitor for each call restarts page numbering at 0 for every document visited.
        StructureBuilderViewVisitor visitor = new StructureBuilderViewVisitor(mWriter);
        document.accept(visitor, null);

        // The callbacks cannot throw the checked XMLStreamException, so they record it and return
        // ABORT, and it is rethrown here.
        if (visitor.getException() != null) {
            throw visitor.getException();
        }
    }

    public void finish() throws XMLStreamException {
        // Without a visit since the last finish this does nothing, and the previous result stays
        // in place.
        if (mWriter != null) {
            mWriter.writeEndElement();
            mWriter.flush();
            try {
                mResult = mBytes.toString("UTF-8");
            } catch (UnsupportedEncodingException e) {
                // this is very unlikely - actually impossible
                throw new RuntimeException(e);
            }
            // Clearing both makes the next visit start a fresh root element.
            mBytes = null;
            mWriter = null;
        }
    }

    /**
     * Null until finish has run after at least one visit.
     */
    public String getResult() {
        return mResult;
    }

    private static class StructureBuilderViewVisitor extends ViewVisitorAdapter {

        private final XMLStreamWriter mWriter;

        private XMLStreamException mException;

        private int mPageCounter;

        StructureBuilderViewVisitor(XMLStreamWriter writer) {
            mWriter = writer;
        }

        @Override
        public ViewVisitorResult visitDocumentStart(DocumentView element, Map userData) {
            try {
                mWriter.writeStartElement("pages");
            } catch (XMLStreamException e) {
                mException = e;
                return ViewVisitorResult.ABORT;
            }
            return ViewVisitorResult.CONTINUE;
        }

        @Override
        public ViewVisitorResult visitDocumentEnd(DocumentView element, ViewVisitorResult currentResult) {
            try {
                mWriter.writeEndElement();
            } catch (XMLStreamException e) {
                mException = e;
                return ViewVisitorResult.ABORT;
            }
            return ViewVisitorResult.CONTINUE;
        }

        @Override
        public ViewVisitorResult visitPageStart(PageView element, Map userData) {
            try {
                mWriter.writeStartElement("page");
                Point size = element.getSize();
                mWriter.writeAttribute("width", String.valueOf(size.getX()));
                mWriter.writeAttribute("height", String.valueOf(size.getY()));
                // The index is zero-based: the first page gets "0", the second "1".
                mWriter.writeAttribute("page", String.valueOf(mPageCounter));
                // The page element is closed at once, so it stays empty.
                mWriter.writeEndElement();
                mPageCounter++;
            } catch (XMLStreamException e) {
                mException = e;
                return ViewVisitorResult.ABORT;
            }
            // SKIP_CHILDREN keeps the page contents out of the traversal, so only page sizes and
            // indices are written.
            return ViewVisitorResult.SKIP_CHILDREN;
        }

        public XMLStreamException getException() {
            return mException;
        }

    }
}
