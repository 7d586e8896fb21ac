/*
 * Forwards resource-loader failures to a wrapped handler. It uses the handler's resource-loader
 * callbacks when the handler implements them, and its uncategorized callback otherwise. Exceptions
 * passed to handleUncategorizedException are not forwarded; they go into this object's own
 * inherited list.
 */
package de.dorrevia.mtext.tonic.serialize.context;

import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderExceptionHandler;

public class DelegatingExceptionCollector extends ContextExceptionCollector implements ResourceLoaderExceptionHandler {

	/**
	 * Both forwarding methods send to this handler. If it is null, instanceof fails and the else
	 * branch throws NullPointerException.
	 */
	ContextExceptionHandler mHandler;

	public DelegatingExceptionCollector(ContextExceptionHandler resourceLoaderExceptionHandler) {
		mHandler = resourceLoaderExceptionHandler;
	}

	@Override
	public void handleResourceLoadPending(ResourceLoadPendingException e) {
		if (mHandler instanceof ResourceLoaderExceptionHandler) {
			((ResourceLoaderExceptionHandler) mHandler).handleResourceLoadPending(e);
		} else {
			mHandler.handleUncategorizedException(e);
		}
	}

	@Override
	public void handleResourceLoaderException(ResourceLoaderException e) {
		if (mHandler instanceof ResourceLoaderExceptionHandler) {
			((ResourceLoaderExceptionHandler) mHandler).handleResourceLoaderException(e);
		} else {
			mHandler.handleUncategorizedException(e);
		}
	}
}
