/*
 * Holds document information (project, title, author, modified date, producer, document name and
 * selected printer) and writes it as a single empty doc-info element, which DocInfoContentHandler
 * reads back into an equal object. Each field maps to one attribute name constant, and a field
 * that is null is left out. Only the selected printer can change after construction.
 */
package de.dorrevia.mtext.format.extensions.docinfo;

import de.dorrevia.mtext.resource.FolderName;

import java.util.Date;

import org.apache.fop.util.XMLUtil;
import org.apache.xmlgraphics.util.XMLizable;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This is the renderer neutral representation
 * of document information.
 *
 */
public class DocInfoObj implements XMLizable {

	/**
	 * Shared by DocInfoContentHandler and DocInfoContentHandlerFactory to recognise and route this
	 * element, so changing it changes which elements they accept.
	 */
	public static final String NS = "urn:de:dorrevia:mtext:docinfo";

	public static final String EL_DOCINFO = "doc-info";

	public static final String ATTR_PROJECT = "project";

	public static final String ATTR_TITLE = "title";

	public static final String ATTR_AUTHOR = "author";

	public static final String ATTR_MODIFIED_DATE = "modifiedDate";

	public static final String ATTR_PRODUCER = "producer";

	public static final String ATTR_DOCUMENT_NAME = "name";

	public static final String ATTR_SELECTED_PRINTER = "selectedPrinter";

	private final FolderName mProject;

	private final String mTitle;

	private final String mAuthor;

	private final Date mModifiedDate;

	private final String mProducer;

	private final String mDocumentName;

	/**
	 * Not final, unlike the other fields, because setSelectedPrinter may replace it after
	 * construction.
	 */
	private String mSelectedPrinter;

	public DocInfoObj(FolderName project, String title, String author,
			Date modifiedDate, String producer, String documentName,
			String selectedPrinter) {
		super();

		mProject = project;
		mTitle = title;
		mAuthor = author;
		mModifiedDate = modifiedDate;
		mProducer = producer;
		mDocumentName = documentName;
		mSelectedPrinter = selectedPrinter;
	}

	@Override
	public void toSAX(ContentHandler handler) throws SAXException {
		// An absent attribute reads back as null in the handler, so skipping null fields lets a
		// round trip keep them null.
		AttributesImpl atts = new AttributesImpl();
		if (mProject != null) {
			// Written as the project name, which the handler turns back into a FolderName through
			// FolderName.fromProjectName.
			XMLUtil.addAttribute(atts, ATTR_PROJECT, mProject.getProjectName());
		}
		if (mTitle != null) {
			XMLUtil.addAttribute(atts, ATTR_TITLE, mTitle);
		}

		if (mAuthor != null) {
			XMLUtil.addAttribute(atts, ATTR_AUTHOR, mAuthor);
		}
		if (mModifiedDate != null) {
			// Stored as a decimal millisecond count; new Date(1000) is written as "1000" and
			// parsed back with Long.parseLong.
			XMLUtil.addAttribute(atts, ATTR_MODIFIED_DATE,
					Long.toString(mModifiedDate.getTime()));
		}
		if (mProducer != null) {
			XMLUtil.addAttribute(atts, ATTR_PRODUCER, mProducer);
		}
		if (mDocumentName != null) {
			XMLUtil.addAttribute(atts, ATTR_DOCUMENT_NAME, mDocumentName);
		}
		if (mSelectedPrinter != null) {
			XMLUtil.addAttribute(atts, ATTR_SELECTED_PRINTER, mSelectedPrinter);
		}
		// The empty prefix binds the default namespace, so the element is written without a prefix
		// but still in NS. It has no content, so its end follows its start directly.
		handler.startPrefixMapping("", DocInfoObj.NS);
		handler.startElement(DocInfoObj.NS, EL_DOCINFO, EL_DOCINFO, atts);
		handler.endElement(DocInfoObj.NS, EL_DOCINFO, EL_DOCINFO);
		handler.endPrefixMapping("");
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();

		// Only the project is shown; with no project the result is the empty string.
		if (mProject != null) {
			result.append("Project: ");
			result.append(mProject.toString());
		}
		return result.toString();
	}

	/**
	 * @return the project
	 */
	public FolderName getProject() {
		return mProject;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return null;
	}

	/**
	 * @return the author
	 */
	public String getAuthor() {
		return mAuthor;
	}

	/**
	 * @return the modifiedDate
	 */
	public Date getModifiedDate() {
		return mModifiedDate;
	}

	/**
	 * @return the producer
	 */
	public String getProducer() {
		return mProducer;
	}

	/**
	 * @return the document name
	 */
	public String getDocumentName() {
		return mDocumentName;
	}

	/**
	 * @return the selectedPrinter
	 */
	public String getSelectedPrinter() {
		return mSelectedPrinter;
	}

	/**
	 * @param selectedPrinter
	 *            the selectedPrinter to set
	 */
	public void setSelectedPrinter(String selectedPrinter) {
		mSelectedPrinter = selectedPrinter;
	}

}
