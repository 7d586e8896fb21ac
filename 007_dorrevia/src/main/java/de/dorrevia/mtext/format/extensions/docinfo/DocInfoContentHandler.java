/*
 * Rebuilds a DocInfoObj from the doc-info element that DocInfoObj.toSAX writes. The SAX parser
 * must call startElement before endElement for that element. startElement copies the element's
 * attributes into the fields. endElement then builds the object from those fields, keeps it for
 * getObject and passes it to the listener, if one was set. Elements outside the DocInfoObj
 * namespace are ignored.
 */
package de.dorrevia.mtext.format.extensions.docinfo;

import de.dorrevia.mtext.resource.FolderName;

import java.util.Date;

import org.apache.fop.util.ContentHandlerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DocInfoContentHandler extends DefaultHandler implements
		ContentHandlerFactory.ObjectSource {
	private DocInfoObj mDocInfoObj;
	private ContentHandlerFactory.ObjectBuiltListener mListener;
	private FolderName mProject;

	private String mTitle;

	private String mAuthor;

	private Date mModifiedDate;

	private String mProducer;

	private String mDocumentName;

	private String mSelectedPrinter;

	@Override
	public Object getObject() {
		return mDocInfoObj;
	}

	@Override
	public void setObjectBuiltListener(
			ContentHandlerFactory.ObjectBuiltListener listener) {
		mListener = listener;
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (DocInfoObj.NS.equals(uri)) {
			if (localName.equals(DocInfoObj.EL_DOCINFO)) {
				mDocInfoObj = new DocInfoObj(mProject, mTitle, mAuthor,
						mModifiedDate, mProducer, mDocumentName,
						mSelectedPrinter);
				if (mListener != null) {
					mListener.notifyObjectBuilt(mDocInfoObj);
				}
				// Only the project is cleared after building; the other fields keep their values
				// until the next doc-info start tag assigns them.
				mProject = null;
			}
		}
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		if (DocInfoObj.NS.equals(uri)) {
			if (localName.equals(DocInfoObj.EL_DOCINFO)) {
				String project = attributes.getValue(DocInfoObj.ATTR_PROJECT);
				// Without a project attribute, mProject is left as it was: null at first, or null
				// again after an earlier element was built.
				if (project != null) {
					mProject = FolderName.fromProjectName(project);
				}
				mTitle = attributes.getValue(DocInfoObj.ATTR_TITLE);
				mAuthor = attributes.getValue(DocInfoObj.ATTR_AUTHOR);
				String modifiedDate = attributes
						.getValue(DocInfoObj.ATTR_MODIFIED_DATE);
				if (modifiedDate != null) {
					// The attribute holds milliseconds since the epoch, as toSAX writes it; "1000"
					// becomes one second past the epoch, and a non-numeric value throws
					// NumberFormatException.
					mModifiedDate = new Date(Long.parseLong(modifiedDate));
				}
				mProducer = attributes.getValue(DocInfoObj.ATTR_PRODUCER);
				mDocumentName = attributes
						.getValue(DocInfoObj.ATTR_DOCUMENT_NAME);
				mSelectedPrinter = attributes
						.getValue(DocInfoObj.ATTR_SELECTED_PRINTER);
			}
		}
	}
}
