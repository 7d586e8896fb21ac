/*
 * Discards all rendered output. Each prepareOutputStream call returns a new stream that drops
 * every byte, and configuration, context and postProcess are ignored, so nothing is kept or
 * written.
 */
package de.dorrevia.mtext.format.ext;

import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.ext.PostProcessor;

import java.io.OutputStream;

import org.apache.commons.io.output.NullOutputStream;
import org.w3c.dom.Element;

public class DummyPostProcessor implements PostProcessor
{
	@Override
	public void configure(Element conf) throws ExtensionException
	{
	}

	@Override
	public void setContext(ExtensionContext context) throws ExtensionException
	{

	}

	public OutputStream prepareOutputStream() throws ExtensionException
	{
		return new NullOutputStream();
	}

	public void postProcess() throws ExtensionException
	{
	}
}
