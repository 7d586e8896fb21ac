/*
 * JAXB-bound model of an XML control file: a rearrange root holding document elements with name,
 * firstPageNumber and lastPageNumber attributes and nested pageGroup elements. loadFromFile only
 * parses the file. validate must be called separately to check that documents cover contiguous
 * page ranges starting at 1 and that nested groups lie within their parents without overlapping.
 */
package de.dorrevia.mtext.afpbox.tools.rearrange;

import de.dorrevia.mtext.afpbox.exceptions.AFPAssortedException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.helpers.DefaultValidationEventHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@XmlRootElement(name="rearrange")
@XmlAccessorType(XmlAccessType.FIELD)
public final class AFPRearrangeControlFile {
	@XmlElement(name="document", nillable=false)
	public List<AFPRearrangeDocument> mDocuments = new ArrayList<>();
	
	/**
	 * No-argument constructor used by JAXB when unmarshalling.
	 */
	public AFPRearrangeControlFile() {
	}
	
	public AFPRearrangeControlFile(List<AFPRearrangeDocument> documents) {
		// Copies the entries; a null list throws NullPointerException from addAll.
		mDocuments.addAll(documents);
	}
	
	public void validate() throws AFPException {
		if(mDocuments.isEmpty()) {
			throw new AFPAssortedException("There are no documents in the control file.");
		}
		// Only the start of the first document is checked here; its own range is checked in the
		// loop below.
		if(mDocuments.get(0).mFirstPageNumber != 1) {
			throw new AFPAssortedException("First document must start at the page 1.");
		}
		for(int i = 0; i < mDocuments.size(); ++i) {
			try {
				mDocuments.get(i).validate();
			} catch(AFPException e) {
				throw new AFPAssortedException(String.format("Invalid document %s: %s", 
					makeDebugReference(mDocuments.get(i).mName, i), e.getMessage()), e);
			}
		}
		// Documents must be contiguous. For example, if document 1 covers 1–3, document 2 must
		// start at 4; an empty document 4..3 lets the next one start at 4 again.
		for(int i = 0; i < (mDocuments.size() - 1); ++i) {
			if(mDocuments.get(i + 1).mFirstPageNumber != (mDocuments.get(i).mLastPageNumber + 1)) {
				throw new AFPAssortedException(String.format(
					"First page of the document %s must immediatelly follow after the last page of the previous document %s.", 
					makeDebugReference(mDocuments.get(i + 1).mName, i + 1), 
					makeDebugReference(mDocuments.get(i).mName, i)));
			}
		}
	}
	
	private static String makeDebugReference(String name, int index) {
		// Falls back to a 1-based position, so index 0 reads "no. 1".
		return (null != name) ? FormatUtil.formatString(name) : ("no. " + (index + 1));
	}
	
	@Override
	public String toString() {
		return "AFPRearrangeControlFile [\n"
			+ "    documents = " + Objects.toString(mDocuments).replace("\n", "\n    ") + "\n"
			+ "]";
	}
	
	public static AFPRearrangeControlFile loadFromFile(File controlFile) throws IOException {
		try {
			final JAXBContext jaxbContext = JAXBContext.newInstance(AFPRearrangeControlFile.class);
			final Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			// DefaultValidationEventHandler makes unmarshalling stop on the first error or fatal
			// error, while warnings are ignored.
			jaxbUnmarshaller.setEventHandler(new DefaultValidationEventHandler());
			AFPRearrangeControlFile theObject;
			try (final InputStream in = new FileInputStream(controlFile)) {
				theObject = (AFPRearrangeControlFile)jaxbUnmarshaller.unmarshal(in);
			}
			return theObject;
		} catch(JAXBException e) {
			// Only JAXB errors are rewrapped with the file name; I/O errors from opening the file
			// propagate unchanged.
			throw new IOException(String.format("Error parsing control file '%s'", controlFile), e);
		}
	}
	
	public static abstract class AFPRearrangeDocumentOrPageGroup {
		/**
		 * Name of the document or page group. May be null. 
		 */
		@XmlAttribute(name="name", required=false)
		public String mName;
		/**
		 * Number of the first page of the document or page group in the source document. The first page in the document has the 
		 * number 1. The first page of a page group must not be earlier than the first page of the respective parent document 
		 * or page group. 
		 */
		@XmlAttribute(name="firstPageNumber", required=true)
		public int mFirstPageNumber = -1;
		/**
		 * Number of the last page of the document or page group in the source document. 
		 * The last page of a page group must not be later than the last page of the respective parent document or page 
		 * group and must not be earlier than the page before the first page of the document or page group.
		 */
		@XmlAttribute(name="lastPageNumber", required=true)
		public int mLastPageNumber = -1;
		/**
		 * Groups of pages in the document.
		 */
		@XmlElement(name="pageGroup", nillable=false)
		public final List<AFPRearrangePageGroup> mChildPageGroups = new ArrayList<>();
		
		/**
		 * No-argument constructor used by JAXB.
		 */
		public AFPRearrangeDocumentOrPageGroup() {
		}
		
		public AFPRearrangeDocumentOrPageGroup(String name, int firstPageNumber, int lastPageNumber, List<AFPRearrangePageGroup> pageGroups) {
			mName = name;
			mFirstPageNumber = firstPageNumber;
			mLastPageNumber = lastPageNumber;
			mChildPageGroups.addAll(pageGroups);
		}
		
		public void validate() throws AFPException {
			if(mFirstPageNumber < 1) {
				throw new AFPAssortedException("Page numbers must be positive.");
			}
			
			// lastPageNumber = firstPageNumber - 1 is allowed and means an empty range; for
			// example, 5..4 holds no pages.
			if(mLastPageNumber < (mFirstPageNumber - 1)) {
				throw new AFPAssortedException("Inconsistent page numbers.");
			}
			
			if(mChildPageGroups.isEmpty()) {
				return;
			}
			
			// Only the first child's start and the last child's end are bounded here. The overlap
			// loop below forces children into ascending order and each child's own validate keeps
			// last >= first - 1, so together these keep every child inside the parent.
			if(mChildPageGroups.get(0).mFirstPageNumber < mFirstPageNumber) {
				throw new AFPAssortedException("First page group must not start before the parent's first page.");
			}
			
			if(mChildPageGroups.get(mChildPageGroups.size() - 1).mLastPageNumber > mLastPageNumber) {
				throw new AFPAssortedException("Last page group must not end after the parent's last page.");
			}
			
			for(int i = 0; i < mChildPageGroups.size(); ++i) {
				try {
					// Recursion validates nested groups. Each level prefixes the message with its
					// group reference, building a path to the faulty group.
					mChildPageGroups.get(i).validate();
				} catch(AFPException e) {
					throw new AFPAssortedException(String.format("Invalid page group %s: %s", 
						makeDebugReference(mChildPageGroups.get(i).mName, i), e.getMessage()), e);
				}
			}
			for(int i = 0; i < (mChildPageGroups.size() - 1); ++i) {
				// Gaps between groups are allowed; only overlap is rejected. For example, 1–3
				// followed by 3–5 fails, while 1–3 followed by 5–6 passes.
				if(mChildPageGroups.get(i + 1).mFirstPageNumber <= mChildPageGroups.get(i).mLastPageNumber) {
					throw new AFPAssortedException(String.format(
						"Page groups %s and %s must not overlap.",
						makeDebugReference(mChildPageGroups.get(i).mName, i), 
						makeDebugReference(mChildPageGroups.get(i + 1).mName, i + 1)));
				}
			}
		}
	}
	
	/**
	 * Differs from a page group only in its XML element and its toString label.
	 */
	public final static class AFPRearrangeDocument extends AFPRearrangeDocumentOrPageGroup {
		public AFPRearrangeDocument() {
		}
		
		public AFPRearrangeDocument(String name, int firstPageNumber, int lastPageNumber, List<AFPRearrangePageGroup> childPageGroups) {
			super(name, firstPageNumber, lastPageNumber, childPageGroups);
		}
		
		@Override
		public String toString() {
			return "AFPRearrangeDocument [\n"
				+ "    name = " + FormatUtil.formatString(mName) + ",\n"
				+ "    firstPageNumber = " + mFirstPageNumber + ",\n"
				+ "    lastPageNumber = " + mLastPageNumber + ",\n"
				+ "    childPageGroups = " + Objects.toString(mChildPageGroups).replace("\n", "\n    ") + "\n"
				+ "]";
		}
	}
	
	/**
	 * Can nest further page groups, which the shared validate checks recursively.
	 */
	public final static class AFPRearrangePageGroup extends AFPRearrangeDocumentOrPageGroup {
		public AFPRearrangePageGroup() {
		}
		
		public AFPRearrangePageGroup(String name, int firstPageNumber, int lastPageNumber, List<AFPRearrangePageGroup> childPageGroups) {
			super(name, firstPageNumber, lastPageNumber, childPageGroups);
		}
		
		@Override
		public String toString() {
			return "AFPRearrangePageGroup [\n"
				+ "    name = " + FormatUtil.formatString(mName) + ",\n"
				+ "    firstPageNumber = " + mFirstPageNumber + ",\n"
				+ "    lastPageNumber = " + mLastPageNumber + ",\n"
				+ "    childPageGroups = " + Objects.toString(mChildPageGroups).replace("\n", "\n    ") + "\n"
				+ "]";
		}
	}
}
