package de.dorrevia.mtext.compare.bitmap;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.imagediff.ImageDiff;

import java.util.concurrent.BlockingQueue;

/**
 * Runnable to compare two images using a <code>PageDescriptor</code> object.
 * Each runnable exposes the thread it runs in, so that the following runnable
 * can wait for it to finish. Therefore, the compared pairs of pages of a
 * parallel compare and diff job are passed on in the correct order.
 *
 */
class ImageCompareRunnable implements Runnable
{
	private PageDescriptor mPage;
	BlockingQueue<PageDescriptor> mResultPages;
	ImageDiff.ImageDiffConfig mImageDiffConfig;
	private ImageCompareRunnable mPreviousRunnable;
	/**
	 * The thread is published under this lock so that the following runnable can read it from
	 * another thread.
	 */
	final Object mThreadLock = new Object();
	Thread mRunnableThread = null;
	private ThreadExceptionListener mExceptionListener;

	static final Log LOG = LogFactory.getLog(BitmapPPComparator.class);

	public ImageCompareRunnable(PageDescriptor page, BlockingQueue<PageDescriptor> resultPages,
			ImageDiff.ImageDiffConfig imageDiffConfig, ImageCompareRunnable previousRunnable,
	  		ThreadExceptionListener exceptionListener)
	{
		this.mPage = page;
		this.mResultPages = resultPages;
		this.mImageDiffConfig = imageDiffConfig;
		this.mPreviousRunnable = previousRunnable;
		this.mExceptionListener = exceptionListener;
	}

	public Thread getThread()
	{
		synchronized (mThreadLock)
		{
			return mRunnableThread;
		}
	}

	/** {@inheritDoc} */
	public void run()
	{
		synchronized (mThreadLock)
		{
			mRunnableThread = Thread.currentThread();
		}

		try
		{
			if (mPage.refRunning || mPage.canRunning)
			{
				// The comparison runs before waiting for the predecessor, so pages are compared in
				// parallel and only the hand-off is ordered. When both sides have ended,
				// pageCompareResult stays null.
				mPage.pageCompareResult = ImageDiff.calculate(mPage.refImage, mPage.canImage, mImageDiffConfig);
			}
			if (mPreviousRunnable == null)
			{
				// no preceding image-diff-job
				mResultPages.put(mPage);
				return;
			}
			try
			{
				// wait for the previous runnable to finish
				Thread previousPageThread = null;
				// getThread() returns null until the previous runnable has entered run(), so this
				// polls every 10 ms until the thread is known.
				while (previousPageThread == null)
				{
					previousPageThread = mPreviousRunnable.getThread();
					if (previousPageThread == null)
					{
						Thread.sleep(10);
					}
				}

				if (previousPageThread.isAlive())
				{
					// Joining makes sure the previous page was handed to the result queue before
					// this one.
					previousPageThread.join();
				}
			}
			finally
			{
				// Dropping the reference breaks the chain of runnables, so earlier pages and their
				// images do not stay reachable.
				mPreviousRunnable = null;
			}
			BitmapPPComparator.offerObjectToQueueOrFail(mPage, mResultPages, mExceptionListener);
		}
		catch (InterruptedException e)
		{
			// the thread was interrupted, so further processing is not required
		}
		catch (OutOfMemoryError oom)
		{
			LOG.error("A OutOfMemoryError occured in CompareServer. Try to reduce DPI or reduce workers count or increase application server memory.");
			setException(oom);
		}
		catch (Exception e) {
			LOG.error(e);
			setException(e);
		}
	}

	private void setException(Throwable e) {
		if (mExceptionListener!= null) {
			mExceptionListener.onNewException(e, Thread.currentThread());
		}
	}

}
