/*
 * Stands in for a folder tree without content: a root folder named by a single backslash with no
 * parent, no subfolders, no access rights and physical origin. Its document list reports zero
 * documents, answers name queries with null and ignores every change request. Each getDocumentList
 * call creates a new inner list object, which shares only the root's folder name.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.api.FolderOrigin;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.editor.common.DocumentListFilterCondition;
import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.editor.common.IDocumentInformation;
import de.dorrevia.mtext.editor.common.IDocumentList;
import de.dorrevia.mtext.editor.common.IProgressListener;
import de.dorrevia.mtext.editor.common.MTextCommonException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;

import java.util.Collections;
import java.util.Iterator;

/**
 * An empty document tree root that does not contain any subfolders or documents.
 */
public class EmptyDocumentTreeRoot extends AbstractDocumentFolder implements IDocumentFolder {

	/**
	 * Lookups return null or zero and both iterators are empty, while refresh, sort, filtering and
	 * listener calls do nothing, so nothing a caller does can change what this list reports.
	 */
	private class DocumentListImpl implements IDocumentList {

		public IDocumentInformation getDocument(int index) throws MTextCommonException {
			return null;
		}

		public int getLoadedDocumentsCount() throws MTextCommonException {
			return 0;
		}

		public String getName() throws MTextCommonException {
			return null;
		}

		public String getQualifiedName() throws MTextCommonException {
			return null;
		}

		public String origin() {
			return null;
		}

		public void refresh() throws MTextCommonException {
			// ignore
		}

		public void setFilter(DocumentListFilterCondition value) {
			// ignore
		}

		public void setMaxExecutionTime(int value) {
			// ignore
		}

		public void sort(int sortBy, boolean isAscending) throws MTextCommonException {
			// ignore
		}

		public void documentDeleted(DocumentName document) {
			// ignore
		}

		public void documentRenamed(DocumentName original, DocumentName newName) {
			// ignore
		}

		public de.dorrevia.mtext.resource.FolderName getFolderName() {
			// Reads the enclosing root's mName, so the list reports the same folder as its root.
			return mName;
		}

		public void addProgressListener(IProgressListener listener) {
			// ignore
		}

		public void removeProgressListener(IProgressListener listener) {
			// ignore
		}

		public int getDocumentCount() {
			return 0;
		}

		public Iterator<IDocumentInformation> iterator() {
			// The raw EMPTY_LIST needs an unchecked cast to the typed iterator; it yields no
			// elements.
			@SuppressWarnings("unchecked")
			final Iterator<IDocumentInformation> empty = java.util.Collections.EMPTY_LIST.iterator();
			return empty;
		}

		public Iterator<IDocumentInformation> iterator(int startFrom) {
			// The start index is ignored because there is nothing to skip.
			@SuppressWarnings("unchecked")
			final Iterator<IDocumentInformation> empty = java.util.Collections.EMPTY_LIST.iterator();
			return empty;
		}

	}

	private FolderName mName;

	public EmptyDocumentTreeRoot() {
		try {
			// If the name is rejected the exception is swallowed, mName stays null and
			// getFolderName returns null.
			mName = new FolderName("\\");
		} catch (InvalidFolderNameException ignore) {
			// ignore
		}
	}

	public FolderName getFolderName() {
		return mName;
	}

	public String getName() {
		return "";
	}

	public IDocumentFolder getSubfolder(int index) {
		// With a subfolder count of zero no index is valid, so every call throws.
		throw new IndexOutOfBoundsException("Index out of bounds " + index);
	}

	public int getSubfolderCount() {
		return 0;
	}

	public boolean isLeaf() {
		return true;
	}

	public boolean isRoot() {
		return true;
	}

	public FolderOrigin getOrigin() {
		return FolderOrigin.physical;
	}

	public Iterator listSubfolders() {
		final Iterator result = java.util.Collections.EMPTY_LIST.iterator();
		return result;
	}

	public IDocumentFolder getParent() {
		return null;
	}

	public FolderAccessRights getAccessRights() {
		return AccessRights.NO_RIGHTS;
	}

	public IDocumentList getDocumentList() {
		// A fresh list per call; the lists hold no state of their own apart from reading mName.
		return new DocumentListImpl();
	}

    public boolean isEmpty() {
        return true;
    }
    
}
