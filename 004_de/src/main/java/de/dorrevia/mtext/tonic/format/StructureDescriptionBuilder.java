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

/**
 * This class builds an XML structure description for a
 * visual tree. The resulting XML has the following format:
 * <br/>
 * Element <i>document</i> with attribute <i>description</i>
 * which holds the identifier (may be <code>null</code>).
 * <br/>
 * Section <i>pages</i> holding the list of the document
 * pages. There is one element <i>page</i> for each document
 * page, containing the page number starting with
 * 0 and the page width and height.
 */
public class StructureDescriptionBuilder {
	/**
	 * mBytes and mWriter are non-null only between the first visit and finish. The document
	 * element stays open during that time.
	 */
	private ByteArrayOutputStream mBytes;
	private XMLStreamWriter mWriter;
	private String mResult;
	
	/**
	 * Visits a view tree building the structure description.
	 * @param document the document view representing the root
	 *  of the visual tree
	 * @throws XMLStreamException if writing to an XML stream
	 *  fails
	 * @throws FactoryConfigurationError if building the XML
	 *  descriptinon fails
	 */
	public void visit(DocumentView document) throws XMLStreamException, FactoryConfigurationError {
		// Only the first visit after construction or finish opens the writer and the document
		// element. Later visits add another pages element to the same document, so the description
		// attribute comes from the first document view only.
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
		// A new visitor per call restarts page numbering. Two views with 3 and 2 pages give page
		// values 0, 1, 2 and then 0, 1.
		StructureBuilderViewVisitor visitor = new StructureBuilderViewVisitor(mWriter);
		document.accept(visitor, null);
		// The visitor cannot throw from its callbacks, so it stores the first failure and aborts.
		// The failure is rethrown here.
		if (visitor.getException() != null) {
			throw visitor.getException();
		}
	}
	
	/**
	 * This method has to be called after all document views
	 * have been visited in order to complete the description
	 * building.
	 * @throws XMLStreamException if writing to an XML stream
	 *  fails
	 */
	public void finish() throws XMLStreamException {
		// Without a prior visit this does nothing and the result keeps its previous value, which
		// starts as null.
		if (mWriter != null) {
			mWriter.writeEndElement();
			mWriter.flush();
			try {
				mResult = mBytes.toString("UTF-8");
			} catch (UnsupportedEncodingException e) {
				// not possible on an JVM platform
				throw new RuntimeException(e);
			}
			// Resetting the state lets the next visit start a fresh description.
			mBytes = null;
			mWriter = null;
		}
	}
	
	/**
	 * Returns the built structure description.
	 * This value is only set if finish has been called before.
	 * @return the built structure description
	 */
	public String getResult() {
		return mResult;
	}
	
	
	/** The view visitor implementation */
	private static class StructureBuilderViewVisitor extends ViewVisitorAdapter {
		private final XMLStreamWriter mWriter;
		private XMLStreamException mException;
		private int mPageCounter;
		
		StructureBuilderViewVisitor(XMLStreamWriter writer) {
			mWriter = writer;
		}

		@Override
		public ViewVisitorResult visitDocumentStart(DocumentView element,
				Map userData) {
			try {
				mWriter.writeStartElement("pages");
			} catch (XMLStreamException e) {
				mException = e;
				// ABORT stops the traversal; visit rethrows the stored exception.
				return ViewVisitorResult.ABORT;
			}
			return ViewVisitorResult.CONTINUE;
		}

		@Override
		public ViewVisitorResult visitDocumentEnd(DocumentView element,
				ViewVisitorResult currentResult) {
			try {
				mWriter.writeEndElement();
			} catch (XMLStreamException e) {
				mException = e;
				return ViewVisitorResult.ABORT;
			}
			return ViewVisitorResult.CONTINUE;
		}

		@Override
		public ViewVisitorResult visitPageStart(PageView element,
				Map userData) {
			try {
				mWriter.writeStartElement("page");
				Point size = element.getSize();
				mWriter.writeAttribute("width", String.valueOf(size.getX()));
				mWriter.writeAttribute("height", String.valueOf(size.getY()));
				mWriter.writeAttribute("page", String.valueOf(mPageCounter));
				mWriter.writeEndElement();
				mPageCounter++;
			} catch (XMLStreamException e) {
				mException = e;
				return ViewVisitorResult.ABORT;
			}
			// Only page size and index are written, so the page content is not traversed.
			return ViewVisitorResult.SKIP_CHILDREN;
		}

		public XMLStreamException getException() {
			return mException;
		}
	}
}
