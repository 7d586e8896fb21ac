/*
 * Pairs pages taken from the reference and candidate queues, optionally masks them, and hands each
 * pair to a new ImageCompareRunnable started through ImageCompareThreadPool. Each worker receives
 * its predecessor, so results reach the result queue in page order even though comparisons run in
 * parallel. The loop ends after the pass in which both sides have stopped, and that last pair is
 * still submitted with both flags false. Interrupts and any other throwable end the run and are
 * passed to the exception listener when one is set.
 */
package de.dorrevia.mtext.compare.bitmap;

import de.dorrevia.mtext.compare.api.ComparisonResult;
import de.dorrevia.mtext.imagediff.ImageDiff;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Page-wise compare runnable: Accepts pages from the provided queues. After
 * receiving a pair of pages, the comparison of both pages is started in an own
 * thread.
 *
 */
final class CompareRunnable implements Runnable
{
	private BlockingQueue<PageWrapper> mRefQueue;
	private BlockingQueue<PageWrapper> mCanQueue;
	private OutputStream mFos;
	private int mDpi;
	private IdentPageBuffer mIdentPageBuffer;
	private ThreadExceptionListener mExceptionListener;
	private ImageDiff.ImageDiffConfig mImageDiffConfig;
	private Properties mRequestSpecificProperties;
	private BlockingQueue<PageDescriptor> mResultPages;

	public CompareRunnable(BlockingQueue<PageWrapper> refQueue, BlockingQueue<PageWrapper> canQueue,
			BlockingQueue<PageDescriptor> queueResultPages, ComparisonResult result, OutputStream fos, int dpi,
			ImageDiff.ImageDiffConfig imageDiffConfig, Properties requestSpecificProperties)
	{
		if (fos == null)
			BitmapPPComparator.LOG.debug("Create compare thread.");
		else
			BitmapPPComparator.LOG.debug("Create compare and diff generation thread; DPI = " + dpi);

		this.mRefQueue = refQueue;
		this.mCanQueue = canQueue;
		this.mResultPages = queueResultPages;
		this.mFos = fos;
		this.mDpi = dpi;
		this.mIdentPageBuffer = new IdentPageBuffer();
		mImageDiffConfig = imageDiffConfig;
		mRequestSpecificProperties = requestSpecificProperties;
	}

	/**
	 * Set the exception listener.
	 *
	 * @param listener the new listener
	 */
	public void setExceptionListener(ThreadExceptionListener listener)
	{
		mExceptionListener = listener;
	}

	/** {@inheritDoc} */
	public void run()
	{
		if (mFos == null)
			BitmapPPComparator.LOG.debug("Run compare thread.");
		else
			BitmapPPComparator.LOG.debug("Run compare and diff generation thread.");

		int pageCnt = 0;
		this.mIdentPageBuffer.clearBuffer();
		PageMaskProcessor pageProcessor = null;
		PageWrapper refPage = null;
		PageWrapper canPage = null;
		BufferedImage refImage = null;
		BufferedImage canImage = null;
		Boolean refRunning = true;
		Boolean canRunning = true;
		ImageCompareRunnable previousPageWorker = null;
		try
		{
			try
			{
				if (mFos != null)
				{
					// Masks are only prepared when a diff output stream exists; with no stream,
					// pages are compared unmasked.
					String pageMask = PageMaskProcessor.getPageMaskDefValue(mRequestSpecificProperties);
					if (pageMask != null)
					{
						if (BitmapPPComparator.LOG.isTraceEnabled())
							BitmapPPComparator.LOG.trace("Bitmap comparison with specific page mask");
						pageProcessor = new PageMaskProcessor(pageMask, this.mDpi);
					}
				}
				BitmapPPComparator.LOG.debug("Bitmap comparison: Process pairs of pages until interrupted.");
				do
				{
					if (refRunning)
					{
						if (BitmapPPComparator.LOG.isTraceEnabled()) BitmapPPComparator.LOG
							.trace("Bitmap comparison: Take ref. image " + (pageCnt + 1) + ", " + this.mRefQueue.size() + " stored.");
						// A 60 second timeout returns null, which is treated the same as a stopper
						// and ends this side.
						refPage = this.mRefQueue.poll(60, TimeUnit.SECONDS);
					}
					// Once a side has stopped it is no longer polled, so refPage keeps its null or
					// stopper value and this branch is taken on every later pass.
					if (refPage == null || refPage.isStopper())
					{
						refRunning = false;
						refImage = null;
					}
					else
					{
						refImage = refPage.getPage();
					}
					if (canRunning)
					{
						if (BitmapPPComparator.LOG.isTraceEnabled()) BitmapPPComparator.LOG
							.trace("Bitmap comparison: Take can. image " + (pageCnt + 1) + ", " + this.mCanQueue.size() + " stored.");
						canPage = this.mCanQueue.poll(60, TimeUnit.SECONDS);
					}
					if (canPage == null || canPage.isStopper())
					{
						canRunning = false;
						canImage = null;
					}
					else
					{
						canImage = canPage.getPage();
					}
					// A side that ran out is replaced by an empty page built with the other side's
					// image and DPI. Both images can be null only on the final pass, where the
					// worker skips comparison.
					if (refImage == null)
					{
						refImage = BitmapPPComparator.buildEmptyPage("reference", canImage, this.mDpi);
					}
					if (canImage == null)
					{
						canImage = BitmapPPComparator.buildEmptyPage("candidate", refImage, this.mDpi);
					}
					if (pageProcessor != null)
					{
						// The mask is drawn into the images in place, so both sides hide the same
						// regions before they are compared.
						pageProcessor.drawImageMask(pageCnt, canImage);
						pageProcessor.drawImageMask(pageCnt, refImage);
					}
					PageDescriptor page = new PageDescriptor(refPage, canPage, refImage, canImage, refRunning, canRunning, pageCnt);
					ImageCompareRunnable worker = new ImageCompareRunnable(page, mResultPages, mImageDiffConfig, previousPageWorker, mExceptionListener);
					// Blocks while the pool is full, which limits how many page pairs are held in
					// memory at once.
					ImageCompareThreadPool.execute(worker);
					// The chain of predecessors makes each worker join the previous worker's
					// thread before it publishes its result.
					previousPageWorker = worker;
					pageCnt++;
					// Thread.interrupted clears the flag. Checking after every submission stops
					// the loop even when the interrupt did not land in a blocking call.
					if (Thread.interrupted())
						throw new InterruptedException("Bitmap comparison: Interrupt caught in code after diff.");
				}
				while (refRunning || canRunning);
			}
			catch (InterruptedException e)
			{
				setException(e);
				BitmapPPComparator.LOG.warn("Bitmap comparison: Terminating after interrupt.");
			}
		}
		catch (Throwable e)
		{
			// Anything other than an interrupt is logged as an error with its stack trace.
			setException(e);
			BitmapPPComparator.LOG.error("Bitmap comparison: An error occurred during the comparison process.", e);
		}
	}

	private void setException(Throwable e)
	{
		if (mExceptionListener != null)
		{
			mExceptionListener.onNewException(e, Thread.currentThread());
		}
	}

}
