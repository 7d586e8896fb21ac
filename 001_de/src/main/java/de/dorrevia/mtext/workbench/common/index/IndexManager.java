/*
 * Keeps a Lucene index in a file-system directory up to date from a background thread and hands
 * out shared readers and searchers for queries. Callers push Work items (add or delete the
 * documents a DocumentBuilder derives from an object) onto a concurrent queue. A single daemon
 * IndexerThread drains the queue through one lazily created writer. It commits after 1000 items or
 * after 1 s of idleness and optimizes every 1000 items. Each processed item marks the cached
 * reader stale so the next acquireReader swaps in a fresh one. Listeners hear when a batch starts
 * and stops and which project's index changed. stop must run before the directory is reused, as
 * rebuild does.
 */
package de.dorrevia.mtext.workbench.common.index;

import de.dorrevia.mtext.util.debug.Debug;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public class IndexManager<E> {

    private final File mIndexDir;

    private final Analyzer mAnalyzer;

    /**
     * Filled by push from any thread; drained only by the indexer thread.
     */
    private final Queue<Work> mWorkQueue = new ConcurrentLinkedQueue<Work>();

    /**
     * True while an indexer thread should run; start flips it to create the thread, and stop
     * clears it so the run loop ends.
     */
    private final AtomicBoolean mIndexingRunning = new AtomicBoolean(false);

    private final DocumentBuilder<E> mDocumentBuilder;

    private FSDirectory mDirectory;

    /**
     * Serves both as the commit threshold in work items and as the writer's per-field length
     * limit.
     */
    private final static int MAX_UNCOMMITED_DOCS = 1000;

    /**
     * Idle time after which pending changes are committed; also the wait timeout in waitForWork.
     */
    private final static long MAX_UNCOMMITED_MILIS = 1000L;

    private final Lock mIndexingLock = new ReentrantLock();

    /**
     * Signalled by push and stop to wake an indexer blocked in waitForWork.
     */
    private final Condition mIndexingSignal = this.mIndexingLock.newCondition();

    /**
     * True when the constructor or rebuild found no index, an empty one or an unreadable one and
     * created a fresh index.
     */
    private boolean mNewIndexCreated;

    private IndexReader mReader;

    /**
     * Set after every processed item and after a corrupted index is replaced; acquireReader
     * consumes it once to swap readers.
     */
    private final AtomicBoolean mReaderInvalidated = new AtomicBoolean(false);

    /**
     * Counts acquisitions of the current reader only; it is reset to 0 when the reader is swapped.
     */
    private final AtomicInteger mReaderUserCount = new AtomicInteger(0);

    private IndexSearcher mSearcher;

    private IndexWriter mWriter;

    public IndexManager(File indexDir, Analyzer analyzer, DocumentBuilder<E> builder, boolean clearIndex,
            IResourceAccess<E> resourceAccess) throws IOException {
        this.mIndexDir = indexDir;
        this.mAnalyzer = analyzer;
        this.mDocumentBuilder = builder;
        this.mResourceAccess = resourceAccess;

        // The directory must be open before clearIndex and checkIndexDir, which work through it.
        this.mDirectory = FSDirectory.open(this.mIndexDir);

        if (clearIndex) {
            clearIndex();
        }

        this.mNewIndexCreated = checkIndexDir();
        // Registration lets IndexManagerRegistry.stopAll stop this manager together with all
        // others.
        IndexManagerRegistry.getInstance().register(this);
    }

    private IResourceAccess<E> mResourceAccess;

    public interface ProjectIndexStateListener {
        public void indexingStarted();

        public void indexingStopped();
    }

    public interface ProjectIndexChangedListener {
        void projectIndexChanged(IProject project);
    }

    private final LinkedList<ProjectIndexChangedListener> mListeners = new LinkedList<ProjectIndexChangedListener>();

    private final LinkedList<ProjectIndexStateListener> mStateListeners = new LinkedList<ProjectIndexStateListener>();

    private IProject mLastProjectIndexed;

    public void addProjectIndexChangedListener(ProjectIndexChangedListener listener) {
        this.mListeners.add(listener);
    }

    public void removeProjectIndexChangedListener(ProjectIndexChangedListener listener) {
        this.mListeners.remove(listener);
    }

    public void addIndexStateListener(ProjectIndexStateListener listener) {
        this.mStateListeners.add(listener);

    }

    public void removeIndexStateListener(ProjectIndexStateListener listener) {
        this.mStateListeners.remove(listener);

    }

    private void fireProjectIndexChange() {
        if (this.mLastProjectIndexed == null) {
            return;
        }

        // Iterates a clone so a listener may add or remove listeners during the callback.
        for (ProjectIndexChangedListener listener : (List<ProjectIndexChangedListener>) this.mListeners.clone()) {
            listener.projectIndexChanged(this.mLastProjectIndexed);
        }
        // Cleared so the same project is not announced again by the next call.
        this.mLastProjectIndexed = null;
    }

    private void fireProjectIndexingStart() {
        for (ProjectIndexStateListener listener : (LinkedList<ProjectIndexStateListener>) this.mStateListeners.clone()) {
            listener.indexingStarted();
        }
    }

    private void fireIndexingStop() {
        for (ProjectIndexStateListener listener : (LinkedList<ProjectIndexStateListener>) this.mStateListeners.clone()) {
            listener.indexingStopped();
        }
    }

    /**
     * Announces one change per run of consecutive items of the same project: an item of project B
     * after items of A fires for A and remembers B; B is announced later, at the latest from the
     * indexer's finally block.
     */
    private void pushProjectIndexChange(Work<E> work) {
        // Without resource access, project change listeners are never called.
        if (this.mResourceAccess == null) {
            return;
        }
        
        E data = work.getData();
        IResource resource = this.mResourceAccess.getResource(data);
        if (resource == null) {
            return;
        }
        
        IProject project = resource.getProject();
        if (project.equals(this.mLastProjectIndexed)) {
            return;
        }
        
        fireProjectIndexChange();
        this.mLastProjectIndexed = project;
    }

    private boolean checkIndexDir() throws IOException {
        if (this.mIndexDir.exists()) {
            // A write lock still present on the directory is removed so that createWriter can
            // obtain it.
            if (IndexWriter.isLocked(this.mDirectory)) {
                IndexWriter.unlock(this.mDirectory);
            }
        }

        boolean create = false;

        // No index yet: the directory is created and an empty index written, so that readers can
        // open it.
        if (!IndexReader.indexExists(this.mDirectory)) {
            create = true;

            if (!this.mIndexDir.exists()) {
                this.mIndexDir.mkdir();
            }

            createWriter( /* create = */true).close();
        }
        else {
            IndexReader reader = null;

            try {
                reader = acquireReader();
                try {
                    // An existing index with zero documents also counts as newly created.
                    if (reader.numDocs() == 0) {
                        create = true;
                    }
                }
                finally {
                    releaseReader(reader);
                }
            }
            catch (IOException e) {
                // Seems that the index is corrupted. Create a new one.
                Debug.reportException("Restored corrupted package index", e);

                // Marks the reader stale so the next acquireReader does not reuse one opened on
                // the broken index.
                this.mReaderInvalidated.set(true);

                clearIndex();
                createWriter( /* create = */true).close();

                create = true;
            }
        }
        return create;
    }

    public IndexReader acquireReader() throws CorruptIndexException, IOException {
        if (this.mReader == null) {
            // First use opens a read-only reader on the directory.
            this.mReader = IndexReader.open(this.mDirectory, /* readOnly = */true);
        }
        else if (needInvalidateReader()) {
            final IndexReader newReader;

            // After writes, a live writer supplies a reader that sees its uncommitted changes;
            // otherwise the old reader is reopened.
            if (this.mWriter != null) {
                newReader = this.mWriter.getReader();
            }
            else {
                newReader = this.mReader.reopen();
            }

            // Drops only the cached reference; users still holding the old reader keep it open.
            this.mReader.close();
            this.mReaderUserCount.set(0);
            this.mReader = newReader;
        }
        // Every acquire must be matched by releaseReader; incRef keeps the reader open until the
        // matching decRef.
        this.mReaderUserCount.incrementAndGet();
        this.mReader.incRef();
        return this.mReader;
    }

    private boolean needInvalidateReader() {
        return this.mReaderInvalidated.getAndSet(false);
    }

    /**
     * A reader that is no longer current is closed here with its last user; the current one is
     * only counted down, never below zero.
     */
    public void releaseReader(IndexReader reader) throws IOException {
        if (this.mReader == reader) {
            if (this.mReaderUserCount.get() > 0) {
                this.mReaderUserCount.decrementAndGet();
                reader.decRef();
            }
        }
        else {
            reader.decRef();
        }
    }

    public IndexSearcher acquireSearcher() throws CorruptIndexException, IOException {
        final IndexReader reader = acquireReader();

        // The searcher is cached and reused while the reader is unchanged, and replaced when
        // acquireReader has swapped readers.
        if ((this.mSearcher == null) || (this.mSearcher.getIndexReader() != reader)) {
            this.mSearcher = new IndexSearcher(reader);
        }
        return this.mSearcher;
    }

    public void releaseSearcher(IndexSearcher searcher) throws IOException {
        releaseReader(searcher.getIndexReader());
    }

    private void closeReader() throws IOException {
        if (this.mReader != null) {
            this.mReader.close();
            this.mReader = null;
        }
    }

    public void push(Work work) {
        // The item is enqueued before the wake-up so that the woken thread finds it.
        this.mWorkQueue.add(work);
        start();
        wakeupIndexingThread();
    }

    private void start() {
        // Only the caller that changes the flag from false to true creates a thread, so concurrent
        // pushes start at most one.
        if (!this.mIndexingRunning.getAndSet(true)) {
            this.mIndexerThread = new IndexerThread();
            this.mIndexerThread.start();
        }
    }

    public void stop() throws IOException {
        if (this.mIndexingRunning.get()) {
            // Interrupt breaks the sleep or wait, the cleared flag ends the loop and the signal
            // wakes a blocked await. join then waits until the thread has optimized and closed the
            // writer, before the reader and directory are closed.
            this.mIndexerThread.interrupt();
            this.mIndexingRunning.set(false);
            wakeupIndexingThread();
            try {
                this.mIndexerThread.join();
            }
            catch (InterruptedException e) {
            }
        }
        closeReader();

        this.mDirectory.close();
    }

    protected void wakeupIndexingThread() {
        this.mIndexingLock.lock();
        try {
            this.mIndexingSignal.signal();
        }
        finally {
            this.mIndexingLock.unlock();
        }
    }

    public FSDirectory getDirectory() {
        return this.mDirectory;
    }

    private void clearIndex() {
        deleteDirectory(this.mIndexDir);
    }

    /**
     * Recursively deletes all files below dir, while the subdirectories themselves remain; a
     * missing directory makes listFiles return null and nothing happens.
     */
    private void deleteDirectory(File dir) {
        File[] dirContent = dir.listFiles();

        if (dirContent == null) {
            return;
        }

        for (int i = 0; i < dirContent.length; i++) {
            File file = dirContent[i];

            if (file.isDirectory()) {
                deleteDirectory(file);
            }
            else {
                file.delete();
            }
        }
    }

    private IndexWriter getWriter() throws IOException {
        // Created on the first work item and kept open until the indexer thread ends.
        if (this.mWriter == null) {
            this.mWriter = createWriter( /* createNewIndex = */false);
        }
        return this.mWriter;
    }

    private IndexWriter createWriter(boolean createNewIndex) throws CorruptIndexException, LockObtainFailedException,
            IOException {
        final IndexWriter writer = new IndexWriter(this.mDirectory, this.mAnalyzer, createNewIndex,
                IndexWriter.MaxFieldLength.LIMITED);

        // Limits each field to 1000 terms and uses merge factor 20, so segments are merged less
        // often than with Lucene's default of 10.
        writer.setMaxFieldLength(MAX_UNCOMMITED_DOCS);
        writer.setMergeFactor(20);

        return writer;
    }

    private IndexerThread mIndexerThread;

    private class IndexerThread extends Thread {

        private final static int MAX_UNOPTIMIZED_DOCS = 1000;

        /**
         * Counts work items, not documents, since the last successful commit.
         */
        private int mUncommittedDocs;

        private int mUnoptimizedDocs;

        private long mLastWorkedAt;

        IndexerThread() {
            setName("Indexer Thread");
            setDaemon(/* isDaemon = */true);
            setPriority(Thread.MIN_PRIORITY);
        }

        @Override
        public void run() {
            // Each pass waits while the queue is empty, then sleeps 2 s so that items pushed in
            // that window are processed as one batch.
            do {
                try {
                    if (IndexManager.this.mWorkQueue.isEmpty()) {
                        // True only after a 1 s timeout with uncommitted items, so idle changes
                        // get committed.
                        if (waitForWork()) {
                            checkCommit();
                        }
                    }

                    // An interrupt from stop lands here or in await and is swallowed; only the
                    // loop condition decides whether the thread ends.
                    Thread.sleep(2000L);
                }
                catch (InterruptedException e) {
                }

                if (IndexManager.this.mWorkQueue.isEmpty()) {
                    // In a do-while, continue jumps to the loop condition, so a stopped thread
                    // ends here.
                    continue;
                }

                fireProjectIndexingStart();
                try {
                    while (!IndexManager.this.mWorkQueue.isEmpty()) {
                        Work work = IndexManager.this.mWorkQueue.poll();

                        try {
                            work.perform(getWriter(), IndexManager.this.mDocumentBuilder);
                            
                            pushProjectIndexChange(work);
                        }
                        catch (IOException e) {
                            handleWorkError(work, e);
                        }
                        catch (Throwable t) {
                            handleWorkError(work, t);
                        }

                        // Counted even when the item failed, so failures also lead toward commit
                        // and optimize.
                        this.mUncommittedDocs++;
                        this.mLastWorkedAt = System.currentTimeMillis();

                        IndexManager.this.mReaderInvalidated.set(true);

                        // Checked after every item: e.g. the 1001st uncommitted item triggers a
                        // commit.
                        checkCommit();

                        this.mUnoptimizedDocs++;
                        try {
                            checkOptimize(MAX_UNOPTIMIZED_DOCS);
                        }
                        catch (IOException e) {
                            Debug.reportException("Error optimizing index at "
                                    + IndexManager.this.mIndexDir.getPath(), e, 3);
                        }
                    }
                }
                finally {
                    // Runs even if a listener or optimize throws, so every start is paired with a
                    // stop notification.
                    fireProjectIndexChange();

                    fireIndexingStop();
                }
            }
            while (IndexManager.this.mIndexingRunning.get());

            // On exit, any unoptimized item (threshold 0) triggers a final optimize; the writer is
            // then closed and cleared so that a later start creates a new one.
            if (IndexManager.this.mWriter != null) {
                try {
                    try {
                        checkOptimize(0);
                    }
                    finally {
                        IndexManager.this.mWriter.close();
                        IndexManager.this.mWriter = null;
                    }
                }
                catch (IOException e) {
                    Debug.reportException("Error closing index writer for index "
                            + IndexManager.this.mIndexDir.getPath(), e, 3);
                }
            }
        }

        private void handleWorkError(Work work, Throwable e) {
            String message;
            if (work.getData() == null) {
                message = "Error performing indexing work";
            }
            else {
                message = "Error performing indexing work for object " + work.getData();
            }
            Debug.reportException(message, e, 3);
        }

        private void checkOptimize(int maxUnoptimizedDocs) throws CorruptIndexException, IOException {
            // Strictly greater: with 1000 the optimize runs on the 1001st item.
            if (this.mUnoptimizedDocs > maxUnoptimizedDocs) {
                try {
                    IndexManager.this.mWriter.optimize();
                }
                catch (RuntimeException e) {
                    // An interrupted optimization is tolerated
                    if (!(e.getCause() instanceof InterruptedException)) {
                        // Other runtime failures propagate and leave the counter unchanged.
                        throw e;
                    }
                }
                this.mUnoptimizedDocs = 0;
            }
        }

        private boolean waitForWork() throws InterruptedException {
            boolean checkCommit = false;

            IndexManager.this.mIndexingLock.lock();
            try {
                if (this.mUncommittedDocs > 0) {
                    // await returns false on timeout, which requests a commit; a signal from push
                    // returns true and skips it.
                    if (!IndexManager.this.mIndexingSignal.await(MAX_UNCOMMITED_MILIS, TimeUnit.MILLISECONDS)) {
                        checkCommit = true;
                    }
                }
                else if (IndexManager.this.mWorkQueue.isEmpty() && IndexManager.this.mIndexingRunning.get()) {
                    IndexManager.this.mIndexingSignal.await();
                }
            }
            finally {
                IndexManager.this.mIndexingLock.unlock();
            }
            return checkCommit;
        }

        private void checkCommit() {
            if (needCommit()) {
                try {
                    getWriter().commit();
                    // Reset only after success, so a failed commit is retried at the next check.
                    this.mUncommittedDocs = 0;
                }
                catch (IOException e) {
                    Debug.reportException("Error commiting index changes for index "
                            + IndexManager.this.mIndexDir.getPath(), e, 3);
                }
            }
        }

        private boolean needCommit() {
            // E.g. 5 uncommitted items with the last work 1200 ms ago give true; the same 5 items
            // 300 ms after the last work give false.
            if (this.mUncommittedDocs > MAX_UNCOMMITED_DOCS) {
                return true;
            }
            if (this.mUncommittedDocs > 0) {
                if ((System.currentTimeMillis() - this.mLastWorkedAt) > MAX_UNCOMMITED_MILIS) {
                    return true;
                }
            }
            return false;
        }
    }

    public boolean isNewIndexCreated() {
        return this.mNewIndexCreated;
    }

    public void rebuild() throws IOException {
        // stop joins the thread and closes the writer, reader and directory; the directory is then
        // reopened, wiped and recreated. start in finally resumes indexing even if recreation
        // fails, and queued items are kept.
        stop();
        try {
            this.mDirectory = FSDirectory.open(this.mIndexDir);
            
            clearIndex();

            this.mNewIndexCreated = checkIndexDir();
        }
        finally {
            start();
        }
    }

    public boolean hasPendingJobs() {
        if (this.mWorkQueue.size() > 0) {
            return true;
        }
        return false;
    }

    public static interface IResourceAccess<E> {
        IResource getResource(E data);
    }

    public static class ResourceAccess<T extends IResource> implements IResourceAccess<T> {

        @Override
        public IResource getResource(T data) {
            // Identity mapping for data that is itself a workspace resource.
            return data;
        }
    }

    public static interface DocumentBuilder<E> {

        /**
         * May return several documents for one object; AddDocWork adds every one of them.
         */
        List<Document> buildDocument(E data);

        /**
         * Term matching every document of the object; DeleteDocWork deletes by it.
         */
        Term getId(E data);
    }

    public static abstract class Work<E> {

        private final E mData;

        public Work(E data) {
            this.mData = data;
        }

        public E getData() {
            return this.mData;
        }

        /**
         * Runs on the indexer thread; any exception is logged by handleWorkError and the item
         * still counts as worked.
         */
        protected abstract void perform(IndexWriter writer, DocumentBuilder<E> builder) throws IOException;
    }

    public static class AddDocWork<E> extends Work<E> {

        public AddDocWork(E data) {
            super(data);
        }

        @Override
        protected void perform(IndexWriter writer, DocumentBuilder<E> builder) throws IOException {
            List<Document> docs = builder.buildDocument(getData());
            for (Document doc : docs) {
                writer.addDocument(doc);
            }
        }
    }

    public static class DeleteDocWork<E> extends Work<E> {

        public DeleteDocWork(E data) {
            super(data);
        }

        @Override
        protected void perform(IndexWriter writer, DocumentBuilder<E> builder) throws IOException {
            // Removes every document whose terms match the object's id term.
            writer.deleteDocuments(builder.getId(getData()));
        }
    }
}
