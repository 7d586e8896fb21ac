package de.dorrevia.mtext.compare.bitmap;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Non-dynamic thread pool for image comparison runnables.
 *
 * The default thread count is 4, but it can be changed by the method <code>initialize</code>.
 * Additionally, the queue of the thread pool is blocking, i.e. when all thread are occupied,
 * the execute method will block until a queue element can be put into the queue, i.e. until
 * there is at least one free thread.
 *
 */
public class ImageCompareThreadPool
{
	public static int DEFAULT_SIZE = 4;

	/**
	 * The queue holds the running threads, and its capacity limits how many comparisons run at
	 * once. It is static and shared by all comparisons in the process.
	 */
	private static ArrayBlockingQueue<Thread> mThreads = new ArrayBlockingQueue<Thread>(DEFAULT_SIZE);

	/**
	 * Initialize the thread queue with the given capacity. Unless its
	 * capacity is already <code>size</code>, the queue is replaced after
	 * the running threads have finished.
	 * 
	 * @param size New thread count. 
	 */
	public synchronized static void initialize(int size)
	{
		if(ImageCompareThreadPool.mThreads.size() + ImageCompareThreadPool.mThreads.remainingCapacity() != size) {
			try {
				for (Thread t : mThreads) {
					t.join();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			mThreads = new ArrayBlockingQueue<Thread>(size);
		}
	}

	/**
	 * Add a new <code>Runnable</code> to the pool and start it
	 * in a new thread.
	 * <p> When the queue is already full, the thread calling
	 * <code>execute</code> is blocked, until at least one executing
	 * thread has finished execution.
	 * @param runnable the comparison runnable to execute
	 * @throws InterruptedException if interrupted while waiting for a free thread
	 */
	public synchronized static void execute(ImageCompareRunnable runnable) throws InterruptedException
	{
		// execute is synchronized, so a caller blocked in put holds the class lock. Other execute
		// and initialize calls wait until a slot frees.
		ImageCompareThreadPoolRunnable poolRunnable = new ImageCompareThreadPoolRunnable(runnable);
		Thread t = new Thread(poolRunnable);
		// The thread is queued before it starts, so its finally block always finds it to remove.
		mThreads.put(t);
		t.start();
	}

	public static class ImageCompareThreadPoolRunnable implements Runnable {

		private ImageCompareRunnable mCompareRunnable;

		ImageCompareThreadPoolRunnable(ImageCompareRunnable runnable) {
			this.mCompareRunnable = runnable;
		}

		@Override
		public void run() {
			try {
				mCompareRunnable.run();
			} finally {
				// Removal happens in finally, so a slot is freed even when the comparison throws.
				if (!mThreads.remove(Thread.currentThread())) {
					System.out.println("failed to remove thread");
				}
			}

		}

	}

}
