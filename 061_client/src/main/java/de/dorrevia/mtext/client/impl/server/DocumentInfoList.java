/*
 * Presents a folder's documents as a lazily loaded list that fetches pages from the server through
 * TaskFolderListData and keeps every fetched entry in memory. Each page continues after the
 * document ID of the previous page's last header, and loading stops once a page returns fewer
 * headers than the fetch size. Size, emptiness and index lookups load further pages on demand,
 * while the inner iterators walk the loaded entries and pull more as they near the end. Resorting
 * or releasing clears the list and bumps a reload counter that invalidates every iterator created
 * before.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.clientserver.TaskFolderListData;
import de.dorrevia.mtext.clientserver.TaskResultDocHeader;
import de.dorrevia.mtext.clientserver.TaskResultDocHeaderList;
import de.dorrevia.mtext.docstore.model.DocumentInfoListSortType;
import de.dorrevia.mtext.docstore.model.DocumentType;
import de.dorrevia.mtext.editor.common.IDocumentInformation;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.misc.ProgressListener;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.NoSuchElementException;

public class DocumentInfoList
	implements DocumentInfoListSortType{

	/** The default size of the number of documents to fetch at a time from the server. */
	public static final int DEFAULT_FETCH_SIZE = 256;

	/** The number of guarded elements that will automatically start a loading of further documents. */
	public static final int DEFAULT_GUARDED_SPACE = 16;

	/**
	 * Incremented on each sort change and on release; iterators capture it at creation and fail
	 * once it differs.
	 */
	private int mReloadCounter;
	
	private MTextImpl mMText = null;

	private FolderImpl mFolder = null;

	private List mDocuments = new ArrayList();

	/**
	 * True while the server may still hold more documents; cleared when a page comes back short or
	 * on release.
	 */
	private boolean mIsOpened = true;

	private int mListType = 3;

	/**
	 * Paging cursor: the document ID of the last header received, or -1 to start from the
	 * beginning.
	 */
	private long mLastDocID = -1;

	private int mFetchSize = DEFAULT_FETCH_SIZE;

	/**
	 * Sort field as the magnitude and direction as the sign, positive meaning ascending; see
	 * getFullSortBy.
	 */
	private int mSortedBy = 0;

	private ProgressListener mProgress = null;

	//! DocumentInfoList Constructor ...
	protected DocumentInfoList(MTextImpl mtext, FolderImpl folder, int listType) 
		throws MTextInstanceClosedException, MTextCommunicationException{
		this(mtext, folder, null, listType, DEFAULT_FETCH_SIZE, 0, false);
	}

	//! DocumentInfoList Constructor ...
	protected DocumentInfoList(MTextImpl mtext, FolderImpl folder, ProgressListener progress, int listType,
	                           int fetchSize, int sortBy, boolean isAscending)
		throws MTextInstanceClosedException, MTextCommunicationException{
		mMText = mtext;
		mFolder = folder;
		mProgress = progress;
		mFetchSize = fetchSize;
		mListType = listType;
		mSortedBy = getFullSortBy(sortBy, isAscending);
		mIsOpened = true;
		// Construction itself contacts the server, because the first page is loaded before the
		// constructor returns; a fetch size of zero or less falls back to DEFAULT_FETCH_SIZE.
		mLastDocID = -1;

		// reset an invalid fetch size
		if (mFetchSize <= 0)
			mFetchSize = DEFAULT_FETCH_SIZE;

		// now initialize the list (load first) 
		loadFurtherData();
	}
	
	private int getFullSortBy(int sortBy, boolean isAscending) {
		// Example: field 2 ascending gives 2 and descending gives -2; field 0 yields 0 either way,
		// which isOrderAscending then reports as not ascending.
		return isAscending ? Math.abs(sortBy) : -Math.abs(sortBy);
	}

	public boolean isEmpty() {
		// Loops because a full page can add no entries when every header is skipped, yet still
		// leave the list open.
		while(mDocuments.isEmpty() && mIsOpened)
			loadFurtherData();
		
		return mDocuments.isEmpty();
	}
	
	public void sort(int sortBy, boolean ascending) {
		int newSortBy = getFullSortBy(sortBy, ascending);
		// Only a change in field or direction reloads; the list is then refetched from the start
		// in the new order, and older iterators become unusable.
		if (newSortBy != mSortedBy) {
			++mReloadCounter;
			mDocuments.clear();
			mIsOpened = true;
			mLastDocID = -1;
			mSortedBy = newSortBy;
			loadFurtherData();
		}
	}
	
	public int sortedBy() {
		int sortBy = mSortedBy;
		return Math.abs(sortBy);
	}
	
	public boolean isOrderAscending() {
		return mSortedBy > 0;
	}
	
	public ListIterator getIterator() { return new IteratorImplementation(); }

	public ListIterator<IDocumentInformation> getDocumentInfoIterator() { return new DocumentInfoIterator(); }

	public ListIterator<IDocumentInformation> getDocumentInfoIterator(int startFrom) { return new DocumentInfoIterator(startFrom); }

	public int loadedSize() { return mDocuments.size(); }

	boolean isFullyLoaded() { return !mIsOpened; }

	// Loads all remaining documents before returning the size.
	public int size() { 
		// Forces every remaining page to load, one server request per page.
		while(mIsOpened)
			loadFurtherData();
			
		return mDocuments.size(); 
	}

	public void release() {
		// Closing first keeps later size calls or lookups from loading anything again, and the
		// counter bump invalidates open iterators.
		mIsOpened = false;
		mDocuments.clear();
		++mReloadCounter;
	}

	public void setProgressListener(ProgressListener listener) { mProgress = listener; }

	protected void fireOperationStarted() {
		if (mProgress != null)
			mProgress.operationStarted();
	}

	protected void fireOperationFinished() {
		if (mProgress != null)
			mProgress.operationFinished();
	}

	AbstractResourceInformationImpl get(int index)
		throws MTextInstanceClosedException, MTextCommunicationException{
		// Prefetches while the index lies within DEFAULT_GUARDED_SPACE of the loaded end. Example:
		// with 256 entries loaded, get(240) loads the next page because 240 >= 256 - 16. Once the
		// list is closed, an index past the end still throws from the underlying list.
		while(mIsOpened && (index >= mDocuments.size() - DEFAULT_GUARDED_SPACE))
			loadFurtherData();
		return (AbstractResourceInformationImpl)mDocuments.get(index);
	}

	private void loadFurtherData()
		throws MTextInstanceClosedException, MTextCommunicationException{
		// Does nothing once the list is closed; the progress start and finish calls stay paired
		// even when the request throws.
		if (mIsOpened) {
			fireOperationStarted();
			try { 
				long loaded = loadResourceList(mMText, mFolder, mListType, mLastDocID, mFetchSize, mSortedBy, mDocuments);
				// A page exactly the fetch size keeps the list open, so a total that is a multiple
				// of it costs one more request that returns nothing. The comparison uses the
				// server's header count, not the number of entries kept.
				mIsOpened = (loaded == mFetchSize);
			}
			finally { fireOperationFinished(); }
		}
	}

	/**
	 * Searches only the loaded entries and removes the first one whose name matches; an unknown
	 * name changes nothing.
	 */
	void remove(DocumentName document) {
		int size = mDocuments.size();
		final String name = document.getName();
		AbstractResourceInformationImpl doc = null;
		for(int i = 0; i < size; i++) {
			doc = (AbstractResourceInformationImpl)mDocuments.get(i);
			if (doc.getDocumentName().equals(name)) {
				mDocuments.remove(i);
				break;
			}
		}
	}

	/**
	 * Renames the first loaded entry that matches the old name in place, without moving it in the
	 * sort order.
	 */
	void rename(DocumentName original, DocumentName newName) {
		int size = mDocuments.size();
		final String name = original.getName();
		AbstractResourceInformationImpl doc = null;
		for(int i = 0; i < size; i++) {
			doc = (AbstractResourceInformationImpl)mDocuments.get(i);
			if (doc.getDocumentName().equals(name)) {
				doc.setDocumentName(newName.getName());
				break;
			}
		}
	}

	//! Get Locale ...
	protected Locale getListLocale(MTextImpl mtext) { return null; }

	//! Get Type ...
	protected DocumentType getListType() { return DocumentType.UNKNOWN; }

	//! Load resources from the server ...
	protected int loadResourceList(MTextImpl mtext, FolderImpl folder, int listType, long skipDocID, int limit,
								   int sortBy, List resultList)
		throws MTextInstanceClosedException, MTextCommunicationException{
		// Builds one folder-listing request of depth 1, limited to one page and starting after
		// skipDocID in the given sort order.
		TaskFolderListData task = new TaskFolderListData();
		task.setFolder(folder.getRealName());
		task.setFilter(folder.getDocumentListFilter(), ResourceType.DOCUMENT);
		task.setMaxExecutionTime(folder.getMaxExecutionTime());
		task.setDepth(1);
		task.setSortBy(sortBy);
		task.setSkipDocmentID(skipDocID);
		task.setPermissionCheckDisabled(folder.isPermissionCheckDisabled());
		task.setResultLimit(limit);
		task.setListType(listType);
		task.setLocale(getListLocale(mtext));
		task.setDocumentType(getListType());
		// Blocks on a single server round trip, and the result is cast to a header list.
		TaskResultDocHeaderList list = (TaskResultDocHeaderList)mtext.executeSingleTask(task);
		TaskResultDocHeader header = null;
		int size = list.getCount();
        AbstractResourceInformationImpl resourceInfo;
		for(int index = 0;index < size;index++) {
			header = list.getHeader(index);
			// Skip entries that have no folder.
			if (header.getFolderId() != -1) {
				resourceInfo = getResourceByType(mtext, folder, listType, header);
				if (resourceInfo != null) {
					resultList.add(resourceInfo);
				}
			}
		}

		// The cursor becomes the last header seen, even one skipped for lacking a folder, so the
		// next page starts after it, while an empty page resets it to -1. This happens before the
		// 1019 check, so on that code the kept entries stay, and loadFurtherData leaves the open
		// flag unchanged because the exception skips its assignment.
		mLastDocID = (header == null) ? -1 : header.getDocumentId();

        //Throw an exception if the execution time of the task was exceeded
		if(list.getReturnCode()==1019)
			throw new ExecutionTimeExceededException(list.getError());
		// Returns the raw header count, so skipped headers still count toward a full page.
		return size;
	}

	//! AbstractResourceInformationImpl Factory ...
	protected AbstractResourceInformationImpl getResourceByType(MTextImpl mtext, FolderImpl folder,
																int listType, TaskResultDocHeader header){
        // List types 3 and 12 both produce text document information and 4 produces model document
        // information; any other type yields null, which loadResourceList drops.
        switch(listType) {
			case 3:
				return new TextDocumentInformationImpl(mtext, folder, header, null, null, null);
			case 4:
				return new ModelDocumentInformationImpl(mtext, folder, header, null, null);
			case 12:
				return new TextDocumentInformationImpl(mtext, folder, header, null, null, null);
			default:
				return null;
		}
	}
	
	/**
	 * Yields the document information of each entry instead of the entry itself, so every entry it
	 * reaches must be a DocumentInformationImpl for the cast to succeed.
	 */
	private class DocumentInfoIterator extends IteratorImplementation {
		DocumentInfoIterator() { super(); }

		DocumentInfoIterator(int startFrom) { super(startFrom); }

		@Override
		public Object next() {
			final DocumentInformationImpl result = (DocumentInformationImpl) super.next();
			return result.getDocumentInfo();
		}

		@Override
		public Object previous() {
			final DocumentInformationImpl result = (DocumentInformationImpl) super.previous();
			return result.getDocumentInfo();
		}
	}

	private class IteratorImplementation implements ListIterator {

		private int mCurrentPosition;
		private final int mInitialReloadCounter;

		IteratorImplementation() { this(0); }

		IteratorImplementation(int startFrom) {
			// A negative start becomes 0; a start beyond the total is not rejected here, but
			// hasNext turns false once loading finishes.
			mCurrentPosition = startFrom > -1 ? startFrom : 0;
			mInitialReloadCounter = mReloadCounter;
		}
		
		private void checkForComodification() {
			if (mInitialReloadCounter != mReloadCounter)
				throw new ConcurrentModificationException("The list has been reloaded. This iterator cannot be used any more.");	
		}

		@Override
		public boolean hasNext(){
			checkForComodification();
			// Pulls pages until the position is loaded or no more pages exist, so the first
			// hasNext at a new position can hit the server.
			while (mIsOpened && mCurrentPosition >= loadedSize())
				loadFurtherData();
			return mCurrentPosition < loadedSize();
		}

		@Override
		public Object next(){
			checkForComodification();
			if (!hasNext())
				throw new NoSuchElementException("There is no more elements available.");
			// get may prefetch the next page when the position is near the loaded end.
			Object result = get(mCurrentPosition);
			mCurrentPosition++;
			return result;
		}

		@Override
		public int nextIndex(){
			checkForComodification();
			return mCurrentPosition;
		}

		@Override
		public boolean hasPrevious(){
			checkForComodification();
			return mCurrentPosition > 0;
		}

		@Override
		public Object previous(){
			checkForComodification();
			if (!hasPrevious())
				throw new NoSuchElementException("There is no previous elements available.");
			// Steps back before reading, so calling previous right after next returns the same
			// element again, as ListIterator requires.
			mCurrentPosition--;
			return get(mCurrentPosition);
		}

		@Override
		public int previousIndex(){
			checkForComodification();
			return mCurrentPosition - 1;
		}

		/**
		 * The list is read-only through its iterators, so add, remove and set always throw.
		 */
		@Override
		public void add(Object item){
			throw new UnsupportedOperationException("add() operation is not supported by this implementation.");
		}

		@Override
		public void remove(){
			throw new UnsupportedOperationException("remove() operation is not supported by this implementation.");
		}

		@Override
		public void set(Object item){
			throw new UnsupportedOperationException("set() operation is not supported by this implementation.");
		}
	}
}
