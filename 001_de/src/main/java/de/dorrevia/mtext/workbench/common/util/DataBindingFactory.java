/*
 * Parses data binding XML with SAX into a DataBindingDefinition, and caches the result for each
 * workspace file. The file overload checks the cache first and reuses an entry while the file's
 * modification stamp is unchanged. Otherwise it opens the contents, delegates to the stream
 * overload and stores the new result with the current stamp. The stream overload wires a SAX
 * handler to a builder and returns what the builder assembled.
 */
package de.dorrevia.mtext.workbench.common.util;

import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.format.dataprovider.DefaultDocumentDataBindingBuilder;
import de.dorrevia.mtext.format.dataprovider.DocumentDataBindingHandler;
import de.dorrevia.mtext.workbench.common.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.xml.sax.SAXException;

public class DataBindingFactory
{
	private DataBindingFactory()
	{
	}

	/**
	 * Each get and put is atomic on its own, but the check and the store in loadDataBinding are
	 * separate calls. Two threads may therefore parse the same file at once, and the later put
	 * wins.
	 */
	private static final Map<IFile, CacheData> CACHE = Collections.synchronizedMap(new HashMap<IFile, CacheData>());

	private static class CacheData
	{
		private final DataBindingDefinition mDefinition;
		private final long mModificationStamp;

		CacheData(final DataBindingDefinition definition, final long modificationStamp)
		{
			mDefinition = definition;
			mModificationStamp = modificationStamp;
		}

		DataBindingDefinition getDefinition()
		{
			return mDefinition;
		}

		long getModificationStamp()
		{
			return mModificationStamp;
		}
	}

	public static DataBindingDefinition loadDataBinding(final IFile file) throws CoreException
	{
		final CacheData cached = CACHE.get(file);
		// An entry is reused only on an exact stamp match. For example, a definition cached at
		// stamp 5 is parsed again once the file reports 6.
		if (cached != null && cached.getModificationStamp() == file.getModificationStamp())
			return cached.getDefinition();

		try
		{
			final InputStream in = file.getContents();
			DataBindingDefinition result = null;
			try
			{
				result = loadDataBinding(in);
			}
			finally
			{
				// Closing in finally releases the stream even when parsing throws.
				in.close();
			}
			CACHE.put(file, new CacheData(result, file.getModificationStamp()));
			return result;
		}
		catch (final Exception e)
		{
			// Any failure, whether from getContents or from parsing, is wrapped in a CoreException
			// under the plugin id, and the cache is left unchanged.
			throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.common",
			  Messages.format("DataBindingFactory.errorMessage", file), e));
		}
	}

	/**
	 * Neither closes the stream nor caches, so the caller owns the stream.
	 */
	public static DataBindingDefinition loadDataBinding(final InputStream in) throws ParserConfigurationException,
	  SAXException, IOException
	{
		final SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// Do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// If the parser implementation does not recognise one of these features, setFeature
		// throws, and the exception reaches the caller.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		final SAXParser parser = factory.newSAXParser();
		final DefaultDocumentDataBindingBuilder builder = new DefaultDocumentDataBindingBuilder();
		final DocumentDataBindingHandler handler = new DocumentDataBindingHandler(builder);
		parser.parse(in, handler);
		// The handler feeds SAX events to the builder during parse, so the result is read only
		// after parse has returned.
		return builder.getResult();
	}
}
