/*
 * Builds an object tree from a stream only when get() is called, then wraps it as a resource under
 * the configured name. The constructor only stores its arguments, so nothing is read there; each
 * get() opens a new stream and parses it again, returning a separate tree per call.
 */
package de.dorrevia.mtext.afpbox.dom;

import de.dorrevia.mtext.afpbox.io.in.InputStreamFactory;
import de.dorrevia.mtext.afpbox.io.temp.Expensive;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads an object from a stream on demand and wraps it as a named resource.
 */
public final class AFPStreamResourceExpensive implements Expensive<AFPObjectNode> {

	private final String mDebugName;
	private final String mResourceName;
	private final InputStreamFactory mInputStreamFactory;

	public AFPStreamResourceExpensive(String debugName, String resourceName, InputStreamFactory inputStreamFactory) throws IOException {
		mDebugName = debugName;
		mResourceName = resourceName;
		mInputStreamFactory = inputStreamFactory;
	}

	@Override
	public String getDebugName() {
		return mDebugName;
	}

	@Override
	public AFPObjectNode get() throws IOException {
		// The stream is closed when this block ends, including when parsing or wrapping throws.
		try (InputStream in = mInputStreamFactory.newInputStream()) {
			AFPObjectNode object = AFPBoxDOMLayer.buildDOM(in);
			object = AFPBoxDOMWrapperUtil.extractChildObject(object);
			return AFPBoxDOMWrapperUtil.makeResource(mResourceName, object);
		}
	}

}
