/*
 * Compares a reference and a candidate document page by page as bitmaps and writes a PDF of the
 * differences to a cache file. A single configure() call sets static state that every comparison
 * reads: properties, DPI, queue length, supported types, page conflation and a limit on concurrent
 * requests. compare() starts two image-processor threads that fill bounded queues, waits on a
 * shared latch until both are ready, then starts a comparator thread and a result thread that
 * write to the same cache stream. WorkersRegister gathers worker failures, and the static helpers
 * build the diff document through FOP's intermediate format.
 */
package de.dorrevia.mtext.compare.bitmap;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.compare.api.CompareException;
import de.dorrevia.mtext.compare.api.ComparisonRequest;
import de.dorrevia.mtext.compare.api.ComparisonResult;
import de.dorrevia.mtext.compare.api.ComparisonResultDetails;
import de.dorrevia.mtext.compare.api.ComparisonSource;
import de.dorrevia.mtext.compare.bitmap.imageprocessor.AFPImageProcessor;
import de.dorrevia.mtext.compare.bitmap.imageprocessor.ImageProcessor;
import de.dorrevia.mtext.compare.bitmap.imageprocessor.ImageProcessorRegistry;
import de.dorrevia.mtext.compare.bitmap.imageprocessor.MayUseExternalResources;
import de.dorrevia.mtext.compare.impl.CompCtxUtils;
import de.dorrevia.mtext.compare.metadata.AFPPageMetadataComparator;
import de.dorrevia.mtext.compare.metadata.PageMetadataComparator;
import de.dorrevia.mtext.compare.spi.Comparator;
import de.dorrevia.mtext.imagediff.ImageDiffConfigFactory;
import de.dorrevia.mtext.util.synchronization.Semaphore;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFPainter;
import org.apache.xmlgraphics.image.loader.ImageManager;
import org.apache.xmlgraphics.image.loader.ImageSize;

/**
 * Page-by-page bitmap document comparator.
 */
public class BitmapPPComparator implements Comparator {
    //-------------
    // constants
    //-------------
    private static final String CACHE_FILE_NAME = "cache-file-name";
    public static final String OOM_MESSAGE = "A OutOfMemoryError occured in CompareServer. "
            + "Try to reduce DPI or reduce workers count or increase application server memory.";
    /** Number of seconds a thread will wait for the worker of the other check. */
    public static final long PAGE_ACTIVITY_TIMEOUT_SEC = 60;
    public static final int FIRST_PAGE_TIMEOUT = 60;
    private static final int DEFAULT_RESOLUTION = 150;
    //-----------------
    // member variables
    //-----------------
    static final Log LOG = LogFactory.getLog(BitmapPPComparator.class);
    /**
     * Filled from the image-processor registry when the class loads, and replaced by the list from
     * bitmap_supported_types when configure() finds that key; getSuportedSourceTypes() and
     * canCompareTypes() both read this list.
     */
    private static List<String> mSupportedTypes =
            ImageProcessorRegistry.getInstance().getSupportedTypes();
    private static final Object configurationLock = new Object();
    /**
     * Read and written only while holding configurationLock, so configure() runs once for the
     * whole class and not once per instance.
     */
    private static boolean mConfigured = false;
    /**
     * Package-visible so clearIdentBuffer() and the diff writers can read it; it stays false
     * unless configure() finds diff_conflate_ident_pages.
     */
    static boolean mConflateIdentPages = false;
    private static final int COMPARATOR_PRIORITY = 10;

    /** Length of the ImageProcessor queues. */
    private int mQueueLength = 2;
    /**
     * Holds the properties given to configure(); each compare() copies them into a fresh
     * Properties first, so request parameters can override them without changing this object.
     */
    private static Properties mInitialProperties;
    /**
     * Created in configure() with the same count as the comparison thread pool; compare() takes it
     * before any work and returns it in its finally block.
     */
    private static Semaphore mRequestLimiter;

    /** Aligns the DPI of the reference and candidate image processors. */
    private void prepareProcessors(ImageProcessor refIP,
                                   ImageProcessor canIP,
                                   Properties requestSpecificProperties) {
        // Both processors get the same merged properties before the DPI check, so a DPI given per
        // request is seen by both before getDpi() is read.
        LOG.debug("Preparing DPI of reference and candidate image processors.");
        refIP.setRequestSpecificProperties(requestSpecificProperties);
        canIP.setRequestSpecificProperties(requestSpecificProperties);
        // Two processors of the same class are taken to render at the same DPI here, so no
        // alignment is tried.
        if (refIP.getClass() == canIP.getClass()) {
            return;
        }
        // If both DPIs differ and neither processor implements SetableDPI, they stay different and
        // the pages are rendered at two resolutions.
        int refDpi = refIP.getDpi();
        int canDpi = canIP.getDpi();
        if (refDpi == canDpi) {
            return;
        }
        // The reference is adjusted first; the candidate is changed only when the reference cannot
        // be. For example, reference 300 and candidate 150 with a settable reference both end up
        // at 150.
        if (refIP instanceof ImageProcessor.SetableDPI) {
            LOG.debug("Setting DPI of reference to DPI of candidate.");
            ((ImageProcessor.SetableDPI) refIP).setDPI(canDpi);
        } else if (canIP instanceof ImageProcessor.SetableDPI) {
            LOG.debug("Setting DPI of candidate to DPI of reference.");
            ((ImageProcessor.SetableDPI) canIP).setDPI(refDpi);
        }
    }
    private static boolean isConfigured() {
        synchronized (configurationLock) {
            return mConfigured;
        }
    }
    /**
     * Throws exception if not yet configured.
     */
    private static void assertConfigured()
        throws UnsupportedOperationException {
        // Guards compare(): with no configure() call, neither the request limiter nor the initial
        // properties exist yet.
        if (!isConfigured()) {
            throw new UnsupportedOperationException(
                    "Not yet configured.");
        }
    }
    /**
     * Write buffered equal pages as one to output PDF.
     * Clears diff buffer.
     * @param handler Diff construction handler (temp file writer).
     * @param mIdentPageBuffer Buffer with equal pages.
     * @throws IFException Thrown if Exception occurs during diff construction.
     */
    static void clearIdentBuffer(IFDocumentHandler handler,
        IdentPageBuffer mIdentPageBuffer) throws IFException {
        // Does nothing when conflation is off or nothing is buffered, so callers can call it
        // before every differing page and at the end without checking first.
        if (mConflateIdentPages && !mIdentPageBuffer.isEmpty()) {
            LOG.trace("Add buffered identical pages to diff.");
            // The buffered range is written as one page first and then cleared, so the same
            // identical pages are never written twice.
            mIdentPageBuffer.addBuffer(handler);
            mIdentPageBuffer.clearBuffer();
        } //if
    }
    public static BufferedImage buildEmptyPage(
            String pageOrigin,
            BufferedImage otherImage,
            int dpi) {
        // pageOrigin is used as given in the label, for example "Page missing in reference".
        String labelText = "Page missing in " + pageOrigin;
        BufferedImage result;
        // With no partner image a page of 8 by 12 inches is used; at 150 DPI that is 1200 by 1800
        // pixels.
        if (otherImage == null) {
            result = new BufferedImage(
                    8 * dpi, 12 * dpi, BufferedImage.TYPE_INT_ARGB);
        } else {
            // With a partner page the blank page takes its exact size, so the two images can be
            // compared pixel by pixel.
            result = new BufferedImage(
                    otherImage.getWidth(),
                    otherImage.getHeight(),
                    BufferedImage.TYPE_INT_ARGB);
        }
        // write label into image
        Graphics2D label = result.createGraphics();
        label.setColor(Color.BLUE);
        // TODO better to avoid hard coded Font
        label.setFont(new Font("Serif", Font.BOLD, 48));
        // A new ARGB image starts fully transparent, so the label is the only thing drawn on it.
        FontMetrics fm = label.getFontMetrics();
        // The baseline sits one font height plus 10 pixels from the top, so the first line of text
        // is not cut off at the top edge.
        int x = 10;
        int y = fm.getHeight() + 10;
        label.drawString(labelText, x, y);
        label.dispose();
        return result;
    }
    //--------------------------------
    // methods of the Comparator
    //--------------------------------
    /**
     * @see Comparator#getSuportedSourceTypes().
     */
    @Override
    public List<String> getSuportedSourceTypes() {
        return mSupportedTypes;
    }
    private int parseIntProperty(Properties properties,
                                 String name,
                                 int defaultValue) {
        int result;
        // The property is read through CompCtxUtils rather than straight from the Properties, so
        // any lookup rules of that helper apply here too.
        String value = CompCtxUtils.getProperty(properties, name);
        // A missing or empty value falls back to the default and is logged at info level, not as
        // an error.
        if (value == null || value.length() == 0) {
            result = defaultValue;
            LOG.info("Property " + name + " is not set, using the default "
                     + defaultValue + " instead");
        } else {
            // A value that is not an integer, such as "abc" or "2.5", also yields the default;
            // negative numbers parse and are returned unchanged.
            try {
                result = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                LOG.info("Property " + name + " is not integer, using the "
                         + "default " + defaultValue + " instead");
                result = defaultValue;
            }
        }
        return result;
    }
    /**
     * @see Comparator#configure(Properties)
     */
    @Override
    public void configure(Properties properties)
            throws CompareException {
        // The check and every static assignment below happen under one lock, so two threads
        // calling configure() at once cannot both pass the mConfigured test.
        synchronized (configurationLock) {
            // A second call throws even from another instance, because the flag is static.
            if (mConfigured) {
                throw new UnsupportedOperationException("Method configure() "
                        + "can be called only once.");
            }
            mInitialProperties = properties;
            // The work directory is set up before anything else, because compare() creates its
            // cache files there and getDetails() reopens them there.
            ComparatorWorkDirectory.initialize(properties);
            LOG.debug("Configure properties.");
            // This becomes the registry default DPI, which compare() also passes to the comparator
            // and result runnables.
            int dpi = parseIntProperty(mInitialProperties,
                                       "default_bitmap_dpi",
                                       DEFAULT_RESOLUTION);
            ImageProcessorRegistry.getInstance().setDefaultDpi(dpi);
            // Sets this instance's queue capacity; in compare() a small capacity makes the
            // processors block until the comparator has taken pages.
            mQueueLength = parseIntProperty(mInitialProperties,
                                            "bitmap_queue_length",
                                            2);
            // One value sets both the thread pool size and the number of compare() calls that may
            // run at once.
            int maxConcurrentComparisons =
                    parseIntProperty(mInitialProperties,
                                     "concurrent_comparisons",
                                     ImageCompareThreadPool.DEFAULT_SIZE);
            ImageCompareThreadPool.initialize(maxConcurrentComparisons);
            mRequestLimiter = new Semaphore(maxConcurrentComparisons);
            if (properties.containsKey("bitmap_supported_types")) {
                String supportedTypes = CompCtxUtils.getProperty(
                        properties, "bitmap_supported_types");
                // Blanks around the commas and at both ends are removed, so "a, b" yields "b",
                // which canCompareTypes() then matches verbatim.
                String[] sT = supportedTypes.trim().split("\\s*,\\s*");
                // The list replaces the registry's types completely; for example " A , B " becomes
                // [A, B], and canCompareTypes() matches those strings exactly.
                mSupportedTypes = Arrays.asList(sT);
            }
            // Conflation is changed only when the key exists; Boolean.parseBoolean gives true only
            // for "true" in any case, so values such as "yes" turn it off.
            if (properties.containsKey("diff_conflate_ident_pages")) {
                String conflateProperty =
                        CompCtxUtils.getProperty(
                                properties,
                                "diff_conflate_ident_pages",
                                "false");
                mConflateIdentPages = Boolean.parseBoolean(conflateProperty);
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Configured properties:");
                LOG.debug("**********************");
                Enumeration<?> e = properties.propertyNames();
                while (e.hasMoreElements()) {
                    String s = (String) e.nextElement();
                    LOG.debug(s + " = "
                            + CompCtxUtils.getProperty(properties, s));
                }
                LOG.debug("**********************");
            }
            // Set last, so assertConfigured() lets compare() through only after every static value
            // above has been assigned.
            mConfigured = true;
        }
    }

    /**
     * Registers the worker threads of a comparison and collects the
     * exceptions they report.
     */
    static class WorkersRegister implements ThreadExceptionListener {
        /**
         * Stays null until the first exception arrives; wasException() and
         * propagateWorkersExceptions() both treat null as no failure.
         */
        ArrayList<Throwable> mExceptions = null;
        ArrayList<Thread> mThreads = null;
        /**
         * All workers of one comparison are created in this group, so each comparison gets its own
         * group.
         */
        ThreadGroup mTreadGroup = new ThreadGroup("ComparatorWorkers");
        Thread mFirstFailedThread = null;
        /** No exceptions are processed if interrupted is TRUE. */
        boolean interrupted = false;
        @Override
        public synchronized void onNewException(Throwable e, Thread t) {
            // Once interruptRunningThreads() has run, any exceptions that workers report
            // afterwards are dropped, so the list keeps only the failures from before the
            // interrupt.
            if (interrupted) {
                return;
            }
            // The list is created only when needed, so a comparison with no failures never
            // allocates it.
            if (mExceptions == null) {
                mExceptions = new ArrayList<Throwable>();
            }
            mExceptions.add(e);
            mFirstFailedThread = t;
        }
        public synchronized Throwable getFirstException() {
            if (mExceptions == null) {
                return null;
            }
            return mExceptions.get(0);
        }
        public synchronized Thread getFirstExceptionThread() {
            return mFirstFailedThread;
        }
        /**
         * Needs at least one thread added beforehand, because it works on the copied thread list.
         * The loop ends only when every thread is dead, and it checks for failures about every 100
         * ms per thread.
         */
        public void waitUntilDone() throws InterruptedException {
            // Loop waits for all threads to finish or one to fail. If one fails
            // interrupt the others
            ArrayList<Thread> threads = getThreadList();
            boolean running = true;
            while (running) {
                // As soon as any worker has reported an exception, the others are interrupted
                // instead of waiting out their queue timeouts.
                if (getFirstException() != null) {
                    interruptRunningThreads(threads);
                }
                // join(100) puts a limit on each pass, so a failure reported while threads are
                // still running is noticed on the next pass.
                for (Thread t : threads) {
                    t.join(100);
                }
                // Every thread is checked again on each pass, so the loop keeps running while even
                // one thread is still alive.
                running = false;
                for (Thread t : threads) {
                    if (t.isAlive()) {
                        running = true;
                    }
                }
            }

        }
        /**
         * Sets interrupted before interrupting, so exceptions caused by these interrupts are
         * ignored by onNewException().
         */
        private synchronized void interruptRunningThreads(
                ArrayList<Thread> threads) {
            interrupted = true;
            for (Thread t : threads) {
                if (t.isAlive()) {
                    t.interrupt();
                }
            }
        }
        public ThreadGroup getThreadGroup() {
            return mTreadGroup;
        }
        /**
         * The thread is recorded before start(), so a copy taken by waitUntilDone() or an
         * interrupt can never miss a thread that is already running.
         */
        public synchronized void addAndStartThread(Thread t) {
            if (mThreads == null) {
                mThreads = new ArrayList<Thread>();
            }
            mThreads.add(t);
            t.start();
        }

        @SuppressWarnings("unchecked")
        private synchronized ArrayList<Thread> getThreadList() {
            if (mThreads == null) {
                return null;
            }
            // A copy is returned so the join and interrupt loops can run outside the monitor while
            // other threads are still being added.
            return (ArrayList<Thread>) mThreads.clone();
        }
        public synchronized void propagateWorkersExceptions()
                throws CompareException {
            // With no recorded failure the method returns normally and compare() returns its
            // result.
            if (mExceptions == null) {
                LOG.debug("No exception caught during comparison.");
                return;
            }
            Throwable first = getFirstException();
            LOG.error("WorkerThread " + getFirstExceptionThread().getName()
                    + " exception occured.", first);
            // Every other exception is logged but only the first is rethrown; the equals() check
            // skips the one already logged above.
            for (Throwable e : mExceptions) {
                if (!first.equals(e)) {
                    LOG.error("Other worker exception.", e);
                }
            }
            // The first worker exception becomes the cause of the CompareException that leaves
            // compare().
            throw new CompareException(first);
        }
        @Override
        public synchronized boolean wasException() {
            // Used by the queue and latch helpers below to stop waiting as soon as any worker has
            // failed.
            if (mExceptions == null) return false;
            if (mExceptions.size() == 0) return false;
            return true;
        }
    }
    /**
     * @see Comparator#compare(ComparisonRequest) Pushes the documents to
     *      compare into the reference and candidate processor queues. The
     *      comparison process builds a IFDocumentHandler for writing the
     *      difference PDF. Then it starts a processing thread which pulls
     *      the bitmap image pairs and compares them, writing diffs and
     *      comparison results.
     */
    // TODO this code does much too much - split it!
    @Override
    public ComparisonResult compare(
            ComparisonRequest request) throws CompareException {
        // Fails fast with UnsupportedOperationException before taking a limiter permit, so
        // unconfigured calls never hold a permit.
        assertConfigured();
        try {
            // Blocks while the configured number of comparisons are already running; an interrupt
            // while waiting is wrapped in a CompareException before any work starts.
            mRequestLimiter.acquire();
        } catch (InterruptedException e) {
            throw new CompareException(e);
        }
        // The finally block of this try returns the permit on every exit, whether by return,
        // CompareException or runtime exception.
        try {
            LOG.info("Bitmap comparison: Starting...");

            // create return value
            ComparisonResult result = new ComparisonResult(request);

            // get ImageProcessor registry
            ImageProcessorRegistry iPRegistry =
                    ImageProcessorRegistry.getInstance();
            // add ImageProcessors for sources of comparison
            ComparisonSource reference = request.getReference();
            ComparisonSource candidate = request.getCandidate();
            LOG.info("Bitmap comparison: Reference: " + reference.getName());
            LOG.info("Bitmap comparison: Candidate: " + candidate.getName());
            // create queues for document processors
            BlockingQueue<PageWrapper> queueRef =
                    new LinkedBlockingQueue<PageWrapper>(mQueueLength);
            // Each processor has its own bounded queue, so neither can render more than
            // mQueueLength pages ahead of the comparator.
            BlockingQueue<PageWrapper> queueCan =
                    new LinkedBlockingQueue<PageWrapper>(mQueueLength);
            // Carries page descriptors from the comparator thread to the result thread, with the
            // same capacity limit.
            BlockingQueue<PageDescriptor> queueResultPages =
                    new LinkedBlockingQueue<PageDescriptor>(mQueueLength);
            // One register per request collects the threads and failures of this comparison only.
            WorkersRegister workersRegister = new WorkersRegister();
            try {
                LOG.debug("Select ImageProcessor based on image document type.");
                // Request parameters are applied after the initial properties, so a key in the
                // request overrides the configured value for this call only.
                Properties requestSpecificProperties = new Properties();
                // Prepare properties for this request.
                requestSpecificProperties.putAll(mInitialProperties);
                if (request.getParams() != null) {
                    requestSpecificProperties.putAll(request.getParams());
                }
                // The registry picks a processor for the source and hands it the queue it will
                // fill with rendered pages.
                ImageProcessor procRef =
                        iPRegistry.getImageProcessor(
                                reference,
                                queueRef,
                                requestSpecificProperties);
                procRef.setExceptionListener(workersRegister);
                LOG.debug("Reference uses " + procRef.getClass().getSimpleName()
                        + " ImageProcessor");
                ImageProcessor procCan =
                        iPRegistry.getImageProcessor(
                                candidate,
                                queueCan,
                                requestSpecificProperties);
                procCan.setExceptionListener(workersRegister);
                LOG.debug("Candidate uses " + procCan.getClass().getSimpleName()
                        + " ImageProcessor");

                // Stays null unless metadata comparison is turned on and both sides use AFP
                // processors; only a non-null summary reaches the result runnable.
                List<String> pageMetadataCmpResult = null;
                // Compared as a string ignoring case, so "TRUE" turns the check on; the lookup
                // falls back to "false" when the key is missing.
                if ("true".equalsIgnoreCase(
                        CompCtxUtils.getProperty(requestSpecificProperties,
                                "page_metadata_comparison", "false"))) {
                    PageMetadataComparator metadataComparator = null;
                    // Only an AFP pair gets a metadata comparator; for any other pair
                    // metadataComparator stays null and the step is skipped.
                    if (procRef instanceof AFPImageProcessor
                            && procCan instanceof AFPImageProcessor) {
                        LOG.debug(
                                "Page metadata will be compared by"
                                + " AFPPageMetadataComparator,");
                        metadataComparator =
                                new AFPPageMetadataComparator(request);
                    } //if

                    // The boolean outcome is only logged; the summary list is what is passed on to
                    // the diff.
                    if (metadataComparator != null) {
                        LOG.debug("Comparing page related metadata");
                        boolean compResult = metadataComparator.compare();
                        LOG.debug("Page related metadata comparison result:"
                                + Boolean.toString(compResult));

                        pageMetadataCmpResult =
                                metadataComparator.getComparisonSummary();
                    } //if
                }

                // Get barrier so processors can start processing pages at same
                // time.
                CountDownLatch barriere = new CountDownLatch(2);
                // Both processors share one latch with a count of two, and compare() waits for it
                // to reach zero before it starts the comparator and result threads.
                procCan.setFirstPageBarriere(barriere);
                procRef.setFirstPageBarriere(barriere);

                //Set external resources.
                String resourceID = null;
                // resource-id is read only from the request parameters, not from the configured
                // properties.
                if (request.getParams() != null) {
                    resourceID = request.getParams()
                                    .get("resource-id");
                } //if

                // A processor without MayUseExternalResources only logs a warning, and the
                // comparison goes on without the resources.
                if (resourceID != null) {
                    if (procRef instanceof MayUseExternalResources) {
                        ((MayUseExternalResources) procRef)
                                .setResources(resourceID);
                    } else {
                        LOG.warn("Reference ImageProcessor "
                                + procRef.getClass().getName()
                                + " does not support external resources.");
                    }
                    if (procCan instanceof MayUseExternalResources) {
                        ((MayUseExternalResources) procCan)
                                .setResources(resourceID);
                    } else {
                        LOG.warn("Candidate ImageProcessor "
                                + procCan.getClass().getName()
                                + " does not support external resources.");
                    }
                } //if

                // set dpi so it real is valid for both processors
                prepareProcessors(procRef, procCan, requestSpecificProperties);

                // Create the file to cache the diff.
                File cacheFile =
                        ComparatorWorkDirectory.newWorkFile("bmp", ".pdf");
                // Cache the file name so we can return it with the result.
                result.getComparatorData().put(CACHE_FILE_NAME,
                        cacheFile.getName());
                LOG.debug("Cache file name:" + cacheFile.getName());
                // The stream stays open until both writer threads have finished, because
                // waitUntilDone() runs inside this block; it is then closed even if a worker
                // failed.
                try (BufferedOutputStream os = new BufferedOutputStream(
                        new FileOutputStream(cacheFile))) {
                    // Renders at the registry default DPI, not at the DPI chosen by
                    // prepareProcessors(), and gets the image-diff settings parsed from the merged
                    // properties.
                    CompareRunnable comp =
                            new CompareRunnable(queueRef,
                                    queueCan,
                                    queueResultPages,
                                    result,
                                    os,
                                    ImageProcessorRegistry.getDefaultDpi(),
                                    ImageDiffConfigFactory.parseProperties(
                                            requestSpecificProperties),
                                    requestSpecificProperties);
                    comp.setExceptionListener(workersRegister);
                    // Writes to the same output stream as the comparator and takes its pages from
                    // queueResultPages.
                    CompareResultsRunnable compResult =
                            new CompareResultsRunnable(
                                    queueResultPages,
                                    result,
                                    os,
                                    ImageProcessorRegistry.getDefaultDpi(),
                                    requestSpecificProperties);
                    compResult.setExceptionListener(workersRegister);
                    // The summary is handed over before the result thread starts, so that thread
                    // sees it from its first page.
                    if (pageMetadataCmpResult != null) {
                        compResult.setPageMetadataComparisonResult(pageMetadataCmpResult);
                    } //if

                    if (pageMetadataCmpResult != null) {
                        compResult.setPageMetadataComparisonResult(
                                pageMetadataCmpResult);
                    } //if

                    LOG.debug("Bitmap comparison: Start processing.");
                    //Processors must have scanned first page before
                    //comparator may start.
                    workersRegister.addAndStartThread(
                            new Thread(workersRegister.getThreadGroup(),
                                    procRef, "reference"));
                    // Only the two processors run at this point, so only they can count the latch
                    // down.
                    workersRegister.addAndStartThread(
                            new Thread(workersRegister.getThreadGroup(),
                                    procCan, "candidate"));

                    // If this throws, the comparator and result threads are never started, the
                    // started processors are interrupted, and the exception leaves compare()
                    // through the catches below.
                    try {
                        // Returns once both processors have released the latch; a failure reported
                        // by a worker or the 60 hour deadline ends the wait with an exception
                        // instead.
                        awaitBarrierWithExceptionHandling(barriere, workersRegister);
                    } catch (InterruptedException | TimeoutException | RuntimeException e) {
                        // Interrupts the processors that are already running, so they do not stay
                        // blocked on full queues once compare() has given up.
                        workersRegister.interruptRunningThreads(
                                workersRegister.getThreadList());
                        throw e;
                    }

                    // Start processing threads.
                    workersRegister.addAndStartThread(
                            new Thread(workersRegister.getThreadGroup(), comp,
                                    "comparator"));
                    // The result thread starts after the comparator, and both run in the same
                    // group as the processors.
                    workersRegister.addAndStartThread(
                            new Thread(workersRegister.getThreadGroup(),
                                    compResult, "result"));
                    LOG.debug(
                        "Bitmap comparison: Wait for reference and candidate "
                        + "processing to finish.");
                    // Blocks until all four threads have ended; a worker failure makes the
                    // register interrupt the rest.
                    try {
                        workersRegister.waitUntilDone();
                    } catch (InterruptedException e) {
                        // If compare() itself is interrupted while waiting, the workers are
                        // interrupted too before the exception is wrapped below.
                        workersRegister.interruptRunningThreads(
                                workersRegister.getThreadList());
                        throw e;
                    }
                    LOG.debug("Bitmap comparison: Check that no exceptions "
                            + "occurred." );
                    // Runs after every thread has ended, so the list of exceptions can no longer
                    // change.
                    workersRegister.propagateWorkersExceptions();
                } //try with resources
            } catch (TimeoutException e) {
                LOG.warn("Bitmap comparison: Compare timeout.");
                throw new CompareException(e);
            } catch (InterruptedException e) {
                LOG.warn("Bitmap comparison: Compare interrupted.");
                throw new CompareException(e);
            } catch (IOException io) {
                LOG.warn(io);
                throw new CompareException(io);
            }
            // Returned only if every worker finished without reporting an exception; the diff file
            // name is in its comparator data.
            return result;
        } finally {
            // Frees the permit taken at the start for the next waiting request.
            mRequestLimiter.release();
        }
    }  //compare
    /**
     * @see Comparator#getDetails(ComparisonResult). The returned details read
     *        the difference PDF from the cache file of the comparison.
     */
    @Override
    public ComparisonResultDetails getDetails(final ComparisonResult result) {
        // The details object reads the file each time it is asked, using the name that compare()
        // stored under CACHE_FILE_NAME.
        ComparisonResultDetails resultDetails = new ComparisonResultDetails() {
            private BufferedInputStream getCachedDiff(
                    final ComparisonResult res) {
                // Stays null when the result has no cache file name or the file cannot be opened;
                // a FileNotFoundException is an IOException and is only logged here.
                BufferedInputStream rStream = null;
                try {
                    String cachedFileName =
                            (String) res.getComparatorData().get(
                                    CACHE_FILE_NAME);
                    // A result from another comparator has no such entry, so the lookup yields
                    // null and the callers below throw.
                    if (cachedFileName != null) {
                        rStream =
                                new BufferedInputStream(new FileInputStream(
                                        ComparatorWorkDirectory
                                                .getFile(cachedFileName)));
                    }
                } catch (IOException e) {
                    // The error is logged instead of thrown, so both getDifferenceBitmap variants
                    // report it as a missing file.
                    LOG.error("Error reading cache file.", e);
                }
                return rStream;
            }

            @Override
            public InputStream getDifferenceBitmap()
                    throws CompareException {
                // The caller gets the open stream and has to close it.
                BufferedInputStream rStream = getCachedDiff(result);
                if (rStream != null) {
                    LOG.debug("Using cached result.");
                    return rStream;
                }
                throw new CompareException(
                        "Difference file not found in cache.");
            }

            @Override
            public void getDifferenceBitmap(FileOutputStream fos)
                    throws CompareException {
                // This variant copies the whole file into fos and closes its own input stream, but
                // it leaves fos open.
                BufferedInputStream rStream = getCachedDiff(result);
                if (rStream != null) {
                    LOG.debug("Using cached result.");
                    try {
                        // Copies byte for byte, so fos receives the cached PDF unchanged.
                        IOUtils.copy(rStream, fos);
                    } catch (IOException e) {
                        LOG.error(e);
                        throw new CompareException(e);
                    } finally {
                        // Runs after both a successful and a failed copy, so the input file handle
                        // is never left open.
                        IOUtils.closeQuietly(rStream);
                    }
                } else {                                          //if
                    throw new CompareException(
                            "Difference file not found in cache.");
                }
            }
        };  //new ComparisonResultDetails
        return resultDetails;
    }  //getDetails
    /**
     * @see Comparator#canCompareTypes(String, String)
     */
    @Override
    public boolean canCompareTypes(String type1, String type2) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Checking to see if types can be compared."
                    + " Type 1 = " + type1 + ", type 2 = " + type2 + ".");
        }
        // Both types must match an entry exactly, with the same case; a list with a single type
        // still accepts that type compared with itself.
        if (mSupportedTypes.contains(type1) && mSupportedTypes.contains(type2)) {
            return true;
        }
        return false;
    }
    /**
     * Creates a header and writes starts an IFDocument for writing a diff.
     * @param handler IFDocument handler which should be used.
     * @param os Stream the diff document is written to.
     * @throws FOPException Thrown on error writing document.
     * @throws IFException Thrown on error writing document.
     */
    static void createDiffHeader(IFDocumentHandler handler, OutputStream os)
            throws FOPException, IFException {
        // Must be called once before any addIdentPage or addDiffPage call on the same handler, and
        // createDiffFooter closes what is opened here.
        LOG.trace("DIFF generation: Writing DIFF header.");
        // set up document
        handler.getConfigurator().setupFontInfo(handler, new FontInfo());
        // Font info has to be set up on the handler before the result stream is set and the
        // document started.
        handler.setResult(new StreamResult(os));
        handler.startDocument();
        handler.startDocumentHeader();
        handler.endDocumentHeader();
        // One unnamed page sequence holds every diff page; createDiffFooter() ends it.
        handler.startPageSequence("");
        LOG.trace("DIFF generation: DIFF header written.");
    }
    /**
     * Generate DIFF text page for equal ranged pages. Writes an A4 size page
     * at 300 dpi for the equal pages range.
     * @param handler Initialized handler for diff construction.
     * @param firstPage Number of the first page of the equal pages range.
     * @param lastPage Number of the last page of the equal pages range
     * @param pageIndex Index for generating the DIFF page
     * @throws IFException Thrown on error during diff construction.
     */
    static void addIdentPage(IFDocumentHandler handler, int firstPage,
            int lastPage, int pageIndex) throws IFException {
        // The page arguments are zero based and the text is one based: firstPage 4 and lastPage 6
        // give "pages 5 to 7" and the page name "5-7".
        int firstPageNum = firstPage + 1;
        int lastPageNum = lastPage + 1;
        if (LOG.isTraceEnabled()) {
            LOG.trace("DIFF generation: Writing conflated identical pages "
                    + firstPageNum + "-" + lastPageNum + " to index "
                    + pageIndex + ".");
        }
        // A single page, where firstPage equals lastPage, gets the singular message; its page name
        // is still written as a range, such as "5-5".
        String message = firstPage != lastPage
                ? "No differences were found on pages " + firstPageNum
                        + " to " + lastPageNum + "."
                : "No differences were found on page " + firstPageNum + ".";
        //A page with 300 dpi.
        ImageSize size = new ImageSize(2480, 3508, 300);
        // 2480 by 3508 pixels at 300 DPI is 210 by 297 mm, an A4 sheet, and the millipoint size
        // computed here is used for both the page and the image rectangle.
        size.calcSizeFromPixels();
        // An RGB image starts black, so clearRect with the white background below is what gives
        // the page its white fill.
        BufferedImage textImage = new BufferedImage(size.getWidthPx(),
                size.getHeightPx(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g2D = textImage.createGraphics();
        g2D.setColor(Color.BLACK);
        g2D.setBackground(Color.WHITE);
        g2D.clearRect(0, 0, size.getWidthPx(), size.getHeightPx());
        // antialiasing for lines
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        // we want smooth font
        g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // highest render quality
        g2D.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        FontRenderContext frc = g2D.getFontRenderContext();
        Font font1 = new Font("Arial", Font.PLAIN, 50);
        TextLayout tl = new TextLayout(message, font1, frc);
        // The text is drawn once on a single line with its baseline 150 pixels from the top, so a
        // very long message is not wrapped.
        tl.draw(g2D, 50, 150);
        String pageName = Integer.toString(firstPageNum) + "-"
                + Integer.toString(lastPageNum);
        // pageIndex comes from the caller and must not clash with the index of any other page in
        // the same document.
        handler.startPage(pageIndex, pageName, "A4", size.getDimensionMpt());
        handler.startPageHeader();
        handler.endPageHeader();
        handler.startPageContent().drawImage(
                new ImageWithDPI(textImage, 300),
                new Rectangle(size.getDimensionMpt()));
        // Image is cached.
        // Clear Image cache after each Page
        FOUserAgent userAgent = handler.getContext().getUserAgent();
        ImageManager imageManager = userAgent.getFactory().getImageManager();
        // The cache is cleared after the image has been handed to the painter, so the full-page
        // bitmap is not kept between pages.
        imageManager.getCache().clearCache();
        handler.endPageContent();
        handler.startPageTrailer();
        handler.endPageTrailer();
        handler.endPage();
        if (LOG.isTraceEnabled()) {
            LOG.trace("DIFF generation: Conflated identical pages "
                    + firstPageNum + "-" + lastPageNum + " written.");
        }
    }
    /**
     * Appends page in diff to diff PDF.
     * @param handler Handle to DIFF document.
     * @param diffImage Actual diff image.
     * @param dpi Resolution of the image.
     * @param pageNum Page num.
     * @param pageIndex Used to generate ID of the page.
     * @param pageMdCmpResult Page metadata comparision result to be added to
     * diff.
     * @throws IFException Passed on from FOP.
     */
    static void addDiffPage(IFDocumentHandler handler,
                            BufferedImage diffImage,
                            int dpi,
                            int pageNum,
                            int pageIndex,
                            String pageMdCmpResult) throws IFException {
        if (LOG.isTraceEnabled()) {
            LOG.trace("DIFF generation: Writing DIFF page " + (pageNum + 1)
                + ", index=" + pageIndex + ".");
        }
        // Without a metadata summary the page is exactly as tall as the diff image.
        int diffFooterTop = diffImage.getHeight();
        int diffFooterBottom = diffFooterTop;
        // With a summary, 60 pixels are added below the image; for example, a 1240 by 1754 image
        // at 150 DPI becomes a page 1814 pixels tall.
        if (pageMdCmpResult != null) {
            diffFooterBottom = diffFooterBottom + 60;
        } //if

        // The page size comes from the pixel count and the DPI, so the printed size stays the same
        // at any resolution.
        ImageSize size =
                new ImageSize(diffImage.getWidth(), diffFooterBottom, dpi);
        size.calcSizeFromPixels();
        handler.startPage(pageIndex,
                Integer.toString(pageNum + 1),
                "A4",
                size.getDimensionMpt());
        handler.startPageHeader();
        handler.endPageHeader();
        // The painter is kept so the footer can be drawn on the same page after the diff image.
        IFPainter pgcnt = handler.startPageContent();
        pgcnt.drawImage(new ImageWithDPI(diffImage, dpi),
                new Rectangle(size.getDimensionMpt()));
        // Image is cached.
        // Clear Image cache after each Page
        FOUserAgent userAgent = handler.getContext().getUserAgent();
        ImageManager imageManager = userAgent.getFactory().getImageManager();
        // Cleared after the diff image, and once more after the footer, so neither bitmap is kept
        // once the page is done.
        imageManager.getCache().clearCache();
        // Draw page metadata comparison
        if (pageMdCmpResult != null) {
            // The footer has the same width as the diff image, is 60 pixels tall and uses the same
            // DPI, so it spans the page width exactly.
            ImageSize sizeFt =
                    new ImageSize(diffImage.getWidth(), 60, dpi);
            sizeFt.calcSizeFromPixels();
            BufferedImage textImage = new BufferedImage(sizeFt.getWidthPx(),
                    sizeFt.getHeightPx(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g2D = textImage.createGraphics();
            g2D.setColor(Color.BLACK);
            // Draw rectangle in dark gray.
            g2D.setBackground(Color.DARK_GRAY);
            g2D.clearRect(0, 0, sizeFt.getWidthPx(), sizeFt.getHeightPx());
            // Draw rectangle in light gray.
            g2D.setBackground(Color.LIGHT_GRAY);
            // The light-gray fill is drawn 3 pixels in from the top-left corner, over the
            // dark-gray fill, so the dark gray shows only as a narrow edge.
            g2D.clearRect(3, 3, sizeFt.getWidthPx() - 3,
                    sizeFt.getHeightPx() - 3);
            // anti-aliasing for lines
            g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            // we want smooth font
            g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // highest render quality
            g2D.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
            FontRenderContext frc = g2D.getFontRenderContext();
            Font font1 = new Font("Arial", Font.PLAIN, 16);
            g2D.setColor(Color.RED);
            TextLayout tl = new TextLayout(
                    "Page metadata diferences :", font1, frc);
            tl.draw(g2D, 30, 23);
            g2D.setColor(Color.BLACK);
            tl = new TextLayout(pageMdCmpResult, font1, frc);
            tl.draw(g2D, 40, 45);
            Dimension d = sizeFt.getDimensionMpt();
            // The footer is placed at the page height minus its own height, in millipoints, so it
            // covers the 60 pixel strip added at the bottom.
            Point p = new Point(0,
                    (int) (size.getDimensionMpt().getHeight() - d.getHeight()));
            pgcnt.drawImage(
                    new ImageWithDPI(textImage, dpi), new Rectangle(p, d));

            // Image is cached.
            // Clear Image cache after each Page
            FOUserAgent userAgentFt = handler.getContext().getUserAgent();
            ImageManager imageManagerFt =
                    userAgentFt.getFactory().getImageManager();
            imageManagerFt.getCache().clearCache();
        }
        // The content, trailer and page are ended in this order, just as addIdentPage() does, and
        // FOP needs that order.
        handler.endPageContent();
        handler.startPageTrailer();
        handler.endPageTrailer();
        handler.endPage();
        if (LOG.isTraceEnabled()) {
            LOG.trace("DIFF generation: DIFF page " + (pageNum + 1)
                    + " written.");
        }
    }
    /**
     * Finishes an IFDocument for diff.
     * @param handler Document handler
     * @throws IFException  Thrown on error writing document.
     */
    static void createDiffFooter(IFDocumentHandler handler)
            throws IFException {
        LOG.trace("DIFF generation: Writing DIFF footer.");
        // With a null handler nothing is written and only a message is logged, so a diff whose
        // header was never created ends without an error.
        if (handler != null) {
            handler.endPageSequence();
            handler.endDocument();
        } else {
            LOG.info("DIFF generation: DIFF footer null handler.");
        }
        LOG.trace("DIFF generation: DIFF footer written.");
    }

    /**
     * @see Comparator#getPriority()
     */
    @Override
    public int getPriority() {
        // The comparator framework reads this fixed value; no configuration property changes it.
        return COMPARATOR_PRIORITY;
    }

    /**
     * Adds object to queue or thows exception.
     * Tries to offer object to the queue each second, for at most
     * PAGE_ACTIVITY_TIMEOUT_SEC seconds.
     * @param item Item to be offered.
     * @param queue Queue which receives the object.
     * @param mExceptionListener Allows detecting if the other worker thread
     * crashed. If so, IllegalThreadStateException is thrown instead of
     * waiting further.
     * @throws InterruptedException Thrown by offer method.
     * @throws TimeoutException Thrown if a timeout occured.
     */
    public static void offerObjectToQueueOrFail(
            Object item, @SuppressWarnings("rawtypes") BlockingQueue queue,
             ThreadExceptionListener mExceptionListener
            ) throws InterruptedException, TimeoutException {
        // At most PAGE_ACTIVITY_TIMEOUT_SEC attempts of one second each, so with 60 the call gives
        // up after about 60 seconds of a full queue.
        for (int i = 0; i < PAGE_ACTIVITY_TIMEOUT_SEC; i++) {
            if (queue.offer(item, 1, TimeUnit.SECONDS)) {
                return;
            }
            // Checked only after a failed offer, so a crash of another worker stops the wait
            // within about one second; the listener must not be null.
            if (mExceptionListener.wasException()) {
                throw new IllegalThreadStateException(
                        "Other worker crashed.");
            }
        }
        // Reached only if every offer timed out and no worker reported a failure.
        throw new TimeoutException("Timeout adding object to queue.");
    }

    /**
     * Waits in one-second slices until the latch reaches zero and checks for worker failures
     * before each slice. It throws IllegalThreadStateException on a failure, TimeoutException
     * after the deadline, and InterruptedException if the calling thread is interrupted.
     */
    public static void awaitBarrierWithExceptionHandling(
            CountDownLatch latch, ThreadExceptionListener listener)
                    throws InterruptedException, TimeoutException {
        // The product is 216,000,000 ms, which still fits in an int, so the multiplication does
        // not overflow before it is added to the long.
        long timeout = (new Date()).getTime() + (60 * 60 * 1000 * 60); // 60h
        do {
            // A worker may fail before it counts the latch down, and this check keeps compare()
            // from waiting until the deadline in that case.
            if (listener.wasException()) {
                throw new IllegalThreadStateException("Other worker crashed.");
            }
            // latch.await itself throws InterruptedException if the thread is interrupted during
            // the wait.
            if (latch.await(1, TimeUnit.SECONDS)) {
                return;
            } // latch reached 0
            long now = (new Date()).getTime();
            if (now > timeout) {
                throw new TimeoutException();
            } // if
        } while (!Thread.currentThread().isInterrupted());
        // Reached only when the thread's interrupt flag is found set between waits.
        throw new InterruptedException();
    }
}  //class BitmapPPComparator
