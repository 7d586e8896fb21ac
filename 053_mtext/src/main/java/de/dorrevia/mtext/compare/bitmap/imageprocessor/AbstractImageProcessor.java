/*
 * Base for image processors that produce page images and hand them to a shared blocking queue.
 * Callers configure it through setters before the subclass runs: the queue, file name, type,
 * exception listener, an optional first-page latch and the request properties. Subclasses then
 * call addPageToQueue for each page and addStopperPage at the end, and report failures through
 * setException.
 */
package de.dorrevia.mtext.compare.bitmap.imageprocessor;

import de.dorrevia.logging.Log;
import de.dorrevia.mtext.compare.bitmap.BitmapPPComparator;
import de.dorrevia.mtext.compare.bitmap.PageWrapper;
import de.dorrevia.mtext.compare.bitmap.ThreadExceptionListener;
import de.dorrevia.mtext.compare.impl.CompCtxUtils;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;

import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public abstract class AbstractImageProcessor implements ImageProcessor {

	private BlockingQueue<PageWrapper> mQueue;

	private Object mException_lock = new Object();

	private String mFilename;

	private ThreadExceptionListener mExceptionListener;

	private String mSourceType;

	private CountDownLatch mFirstPageBarriere;

	protected Properties mRequestSpecificProperties;

	/**
	 * Starts at the registry default and is replaced by setDPI or by a parseable
	 * default_bitmap_dpi request property.
	 */
	protected int mDpi = ImageProcessorRegistry.getDefaultDpi();

	public AbstractImageProcessor() {
	}

	@Override
	public void setRequestSpecificProperties(Properties requestSpecificProperties) {

		mRequestSpecificProperties = requestSpecificProperties;

		// An absent, empty or non-integer value such as "300dpi" leaves mDpi unchanged, while
		// "300" sets it to 300.
		String dpiProperty = CompCtxUtils.getProperty(mRequestSpecificProperties, "default_bitmap_dpi");
		if (dpiProperty != null && dpiProperty.length() != 0) {
			try {
				int dpi = Integer.parseInt(dpiProperty);
				setDPI(dpi);
			} catch (NumberFormatException e) {
				// value could not be parsed as integer
			}
		}
	}

	/**
	 * Retrieve the DPI requested by a user.
	 */
	@Override
	public int getDpi() {
		return mDpi;
	}

	/**
	 * Sets the DPI requested by the caller of the compare framework.
	 */
	public void setDPI(int dpi) {
		mDpi = dpi;
	}

	@Override
	public void setQueue(BlockingQueue<PageWrapper> queue) {
		mQueue = queue;
	}

	protected void addPageToQueue(PageWrapper page)
			throws InterruptedException, TimeoutException {
		// Each page counts the latch down and then waits on it, so no page of this processor is
		// queued before the latch is released; counting down a latch that is already at zero has
		// no effect.
		if (mFirstPageBarriere != null) {
			mFirstPageBarriere.countDown();
			BitmapPPComparator.awaitBarrierWithExceptionHandling(mFirstPageBarriere, mExceptionListener);
		}
		BitmapPPComparator.offerObjectToQueueOrFail(page, mQueue, mExceptionListener);
	}

	/**
	 * Disposes the reader and closes the image input stream it reads from. A failed close is
	 * logged to the given log.
	 */
	protected static void disposeReader(ImageReader reader, Log log) {
		if (reader == null) {
			return;
		}
		// Fetched before dispose so the stream can still be closed after the reader has been
		// released.
		Object input = reader.getInput();
		reader.dispose();
		if (input instanceof ImageInputStream) {
			try {
				((ImageInputStream) input).close();
			} catch (IOException e) {
				log.warn("Closing the image input stream failed.", e);
			}
		}
	}

	protected void addStopperPage() throws InterruptedException, TimeoutException {
		// A PageWrapper built without an image marks the end. It passes through the same latch as
		// a real page, so a processor that produced no pages still counts the latch down.
		addPageToQueue(new PageWrapper());
	}

	protected void setException(Throwable e) {
		// Shares the lock with setExceptionListener so the listener cannot be swapped mid-report;
		// with no listener set, the exception is dropped.
		synchronized (mException_lock) {
			if (mExceptionListener != null) {
				mExceptionListener.onNewException(e, Thread.currentThread());
			}
		}
	}

	@Override
	public void setFilename(String filename) {
		mFilename = filename;
	}

	protected String getFileName() {
		return mFilename;
	}

	@Override
	public void setExceptionListener(ThreadExceptionListener listener) {
		synchronized (mException_lock) {
			mExceptionListener = listener;
		}
	}

	@Override
	public void setFirstPageBarriere(CountDownLatch firstPageBarriere) {
		mFirstPageBarriere = firstPageBarriere;
	}

	@Override
	public void setType(String sourceType) {
		mSourceType = sourceType;
	}

	public String getType() {
		return mSourceType;
	}

}
