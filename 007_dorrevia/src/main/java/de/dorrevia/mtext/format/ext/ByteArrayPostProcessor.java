/*
 * Collects rendered output in memory. prepareOutputStream hands out a byte buffer that is created
 * lazily, and postProcess leaves the bytes alone, so callers read them back through getStream once
 * rendering is done.
 */
package de.dorrevia.mtext.format.ext;

import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.ext.PostProcessor;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.w3c.dom.Element;

public class ByteArrayPostProcessor implements PostProcessor
{
	/*
	 ***** Private Data Members *****
	 */
	private ByteArrayOutputStream mStream;

	/*
	 ***** Methods deriving from Extension *****
	 */
	@Override
	public void setContext(ExtensionContext context) throws ExtensionException
	{

	}

	@Override
	public void configure(Element configuration) throws ExtensionException
	{
	}

	/*
	 ***** Methods deriving from PostProcessor *****
	 */
	@Override
	public OutputStream prepareOutputStream() throws ExtensionException
	{
		return getStream();
	}

	@Override
	public void postProcess() throws ExtensionException
	{
	}

	/*
	 ***** Public Methods *****
	 */
	public ByteArrayOutputStream getStream()
	{
		// The buffer is created on first access and then reused, so repeated prepareOutputStream
		// calls append to the same bytes rather than starting fresh.
		if (mStream == null)
			mStream = new ByteArrayOutputStream();

		return mStream;
	}

}
