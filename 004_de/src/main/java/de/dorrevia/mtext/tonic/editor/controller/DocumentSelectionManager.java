package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.ui.common.AbstractUIPropertyValue;

import java.util.List;

/**
 * Tracks which document of a DocumentProvider is active, keeping both the document and its index
 * so next/prev can step from it.
 */
public class DocumentSelectionManager {

	private DocumentProvider mDocumentProvider;
	private Document mDocument;
	private int mDocumentIndex;

	DocumentSelectionManager() {
	}
	
	public Document getActiveDocument() {
		return mDocument;
	}

	/**
	 * Selects a Document, if part of the current Documents. When the given document could not be found in the
	 * previous list, the list will not be changed.
	 *
	 * @param document the Document to select
	 * @return <code>true</code> when the given document could be found
	 */
	public boolean setActiveDocument(final Document document) {
		// The index counts positions in getRoots(); the first root equal to the document's root
		// wins. A null document or unset provider fails here.
		int index = 0;
		final Root activeDocRoot = document.getRoot();
		for (final Root root : mDocumentProvider.getRoots()) {
			if (root.equals(activeDocRoot)) {
				mDocument = document;
				mDocumentIndex = index;
				return true;
			}
			++index;
		}
		return false;
	}

	public boolean openDocument(final int index) {
		if (index > -1 && index < getDocumentCount()) {
			// The index is updated before the null check, so a null entry moves the index while
			// mDocument keeps the previous document.
			mDocumentIndex = index;
			final Document document = getDocument(index);
			if (document != null) {
				mDocument = document;
				return true;
			}
		}
		return false;
	}

	public boolean nextDocument() {
		return openDocument(mDocumentIndex + 1);
	}

	public boolean prevDocument() {
		return openDocument(mDocumentIndex - 1);
	}

	/**
	 * Setzt einen neue Liste von Dokumenten.
	 * Kann weder das Dokument am bisherigen Index noch das erste Dokument geöffnet werden,
	 * wird eine IllegalStateException geworfen.
	 *
	 * @param documents Liste von Dokumenten
	 */
	public void setDocuments(final DocumentProvider documents) {
		this.mDocumentProvider = documents;

		// The old index is tried first so the selection survives a list change; index 0 is the
		// fallback.
		if (!openDocument(mDocumentIndex)) {
			if (!openDocument(0)) {
				throw new IllegalStateException("No available document to open");
			}
		}
	}

	public DocumentProvider getDocumentProvider() {
		return mDocumentProvider;
	}

	private int getDocumentCount() {
		if (mDocumentProvider == null) {
			return 0;
		}
		return mDocumentProvider.getDocuments().size();
	}

	private Document getDocument(final int idx) {
		if (mDocumentProvider == null) {
			return null;
		}
		final List<Document> documents = mDocumentProvider.getDocuments();
		// Negative indices never reach here because openDocument rejects them.
		return documents.size() > idx ? documents.get(idx) : null;
	}

	public void clear() {
		mDocumentProvider = null;
		mDocument = null;
		// Resetting to 0 makes a later setDocuments start at the first document.
		mDocumentIndex = 0;
	}

	public static class DocumentSelectionItem extends AbstractUIPropertyValue {

		private final Document mDocument;
		private final int mIndex;

		DocumentSelectionItem(final Document document, final int index) {
			mDocument = document;
			mIndex = index;
		}

		@Override
		public String toString() {
			if (mDocument == null) {
				return String.valueOf(mIndex);
			}
			return String.valueOf(mDocument.getId() == null ? Integer.valueOf(mIndex) : mDocument.getId());
		}

		@Override
		public String getPropertyName() {
			return toString();
		}

		@Override
		public Object getPropertyValue() {
			return mDocument;
		}
	}

}
