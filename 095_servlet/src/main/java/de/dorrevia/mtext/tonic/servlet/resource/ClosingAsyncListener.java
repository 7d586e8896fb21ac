/*
 * Ties the lifetime of an AutoCloseable to an asynchronous servlet request: the resource is closed
 * when the request completes, times out or fails, and nothing happens when async processing starts
 * again.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import jakarta.servlet.AsyncEvent;
import jakarta.servlet.AsyncListener;

import java.io.IOException;

public class ClosingAsyncListener implements AsyncListener {
	private final AutoCloseable mCloseable;

	ClosingAsyncListener(final AutoCloseable closeable) {
		super();
		mCloseable = closeable;
	}

	/* (non-Javadoc)
	 * @see jakarta.servlet.AsyncListener#onComplete(jakarta.servlet.AsyncEvent)
	 */
	@Override
	public void onComplete(AsyncEvent event) throws IOException {
		close();
	}
	
	/**
	 * Any exception from close is wrapped in IOException, the only checked exception the
	 * AsyncListener callbacks may throw.
	 */
	private void close() throws IOException {
		try {
			mCloseable.close();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/* (non-Javadoc)
	 * @see jakarta.servlet.AsyncListener#onTimeout(jakarta.servlet.AsyncEvent)
	 */
	@Override
	public void onTimeout(AsyncEvent event) throws IOException {
		close();
	}

	/* (non-Javadoc)
	 * @see jakarta.servlet.AsyncListener#onError(jakarta.servlet.AsyncEvent)
	 */
	@Override
	public void onError(AsyncEvent event) throws IOException {
		close();
	}

	/* (non-Javadoc)
	 * @see jakarta.servlet.AsyncListener#onStartAsync(jakarta.servlet.AsyncEvent)
	 */
	@Override
	public void onStartAsync(AsyncEvent event) throws IOException {
		// do nothing
	}
}
