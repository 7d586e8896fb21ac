/*
 * Writes serialized data through a StAX XMLStreamWriter, putting each element in the namespace
 * last set with setNamespace. Namespace declarations are tracked per URI together with a count of
 * the open elements that use it. A declaration is therefore written only on the outermost such
 * element and dropped once all of them are closed. A stack of element namespaces lets
 * writeEndElement restore the enclosing element's namespace. Source tracking only stores the given
 * SourceTrack.
 */
package de.dorrevia.mtext.tonic.serialize.xml;

import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SourceTrack;
import de.dorrevia.mtext.tonic.serialize.SourceTrackingOutput;
import de.dorrevia.mtext.tonic.serialize.XMLComment;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.util.PrettyPrintXMLStreamWriter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XMLStreamWriterOutput implements Output, SourceTrackingOutput
{
	/**
	 * Prefix chosen for a namespace and the number of currently open elements that use it.
	 */
	private static class NamespaceRegistration
	{
		private final String mPrefix;
		private int mDepth;

		public NamespaceRegistration(String prefix)
		{
			mPrefix = prefix;
		}

		public void increaseDepth()
		{
			++mDepth;
		}

		/**
		 * Returns true once the count reaches zero, telling the caller to drop the registration.
		 */
		public boolean decreaseDepth()
		{
			--mDepth;
			if (mDepth == 0)
				return true;

			return false;
		}

		public String getPrefix()
		{
			return mPrefix;
		}
	}

	// Fields =================================================================

	private final XMLStreamWriter mStreamWriter;
	private String mDefaultNamespace;
	private String mNamespace;

	private Stack<String> mElementNamespaces = new Stack<String>();

	// Source tracking fields
	private SourceTrack mSourceTrack;

	private final Map<String, NamespaceRegistration> mRegisteredNameSpaces = new HashMap<String, NamespaceRegistration>();

	// Constructor ============================================================

	public XMLStreamWriterOutput(XMLStreamWriter streamWriter)
	{
		mStreamWriter = streamWriter;
	}

	// Methods ================================================================

	@Override
	public void setNamespace(String namespace) throws SerializationException
	{
		// The first non-null namespace becomes the writer's default and is never replaced; later
		// calls change only the namespace of upcoming elements.
		if (mDefaultNamespace == null && namespace != null)
		{
			mDefaultNamespace = namespace;
			try
			{
				mStreamWriter.setDefaultNamespace(namespace);
			}
			catch (XMLStreamException e)
			{
				throw new SerializationException(e);
			}
		}
		mNamespace = namespace;
	}

	@Override
	public void writeStartElement(String name) throws SerializationException
	{
		try
		{
			if (Utils.isEmpty(mNamespace))
			{
				mStreamWriter.writeStartElement(name);
				// An empty entry keeps the stack in step with open elements so that
				// writeEndElement can pop for every element.
				mElementNamespaces.push("");
			}
			else
			{
				NamespaceRegistration ns = mRegisteredNameSpaces.get(mNamespace);
				String prefix = null;

				// A namespace not declared on any open element gets the empty prefix if it is the
				// default, otherwise a prefix from Utils.
				if (ns == null)
				{
					if (mNamespace.equals(mDefaultNamespace))
						prefix = "";
					else
						prefix = Utils.getNamespacePrefix(mNamespace);
				}
				else
				{
					prefix = ns.getPrefix();
				}

				if (Utils.isEmpty(prefix))
				{
					mStreamWriter.writeStartElement(mNamespace, name);
				}
				else
				{
					mStreamWriter.writeStartElement(prefix, name, mNamespace);
				}

				// The declaration is written only when the namespace is first opened, and nested
				// elements in it reuse the prefix. Example: with default "A", nested elements a
				// and b in A write xmlns only on a, leaving the count at 2.
				if (ns == null)
				{
					if (Utils.isEmpty(prefix))
						mStreamWriter.writeDefaultNamespace(mDefaultNamespace);
					else
						mStreamWriter.writeNamespace(prefix, mNamespace);

					ns = new NamespaceRegistration(prefix);
					mRegisteredNameSpaces.put(mNamespace, ns);
				}

				ns.increaseDepth();
				mElementNamespaces.push(mNamespace);
			}
		}
		catch (XMLStreamException e)
		{
			throw new SerializationException(e);
		}
	}

	@Override
	public void writeComments(List<XMLComment> comments) throws SerializationException
	{
		try
		{
			for (XMLComment comment : comments)
			{
				// Comments that should not be indented are written with line-feed insertion off;
				// the finally block turns it back on even if writing throws.
				if (mStreamWriter instanceof PrettyPrintXMLStreamWriter && !comment.shouldIndentComment())
				{
					try
					{
						((PrettyPrintXMLStreamWriter)mStreamWriter).setCanInsertLineFeed(false);
						mStreamWriter.writeComment(comment.getText());
					}
					finally
					{
						((PrettyPrintXMLStreamWriter)mStreamWriter).setCanInsertLineFeed(true);
					}
				}
				else
				{
					mStreamWriter.writeComment(comment.getText());
				}
			}
		}
		catch (XMLStreamException e)
		{
			throw new SerializationException(e);
		}
	}

	@Override
	public void writeAttribute(String name, String value) throws SerializationException
	{
		try
		{
			// A null value writes no attribute at all.
			if (value != null)
				mStreamWriter.writeAttribute(name, value);
		}
		catch (XMLStreamException e)
		{
			throw new SerializationException(e);
		}
	}

	@Override
	public void writeCharacters(String text) throws SerializationException
	{
		try
		{
			mStreamWriter.writeCharacters(text);
		}
		catch (XMLStreamException e)
		{
			throw new SerializationException(e);
		}
	}

	@Override
	public void writeEndElement() throws SerializationException
	{
		try
		{
			mStreamWriter.writeEndElement();
			mElementNamespaces.pop();
			// Decrements the count of the current namespace, then restores mNamespace to the
			// parent's. A sibling written after this element therefore uses the parent's namespace
			// unless setNamespace is called again.
			if (!Utils.isEmpty(mNamespace))
			{
				NamespaceRegistration ns = mRegisteredNameSpaces.get(mNamespace);
				if (ns.decreaseDepth())
					mRegisteredNameSpaces.remove(mNamespace);
			}

			if (mElementNamespaces.isEmpty())
				mNamespace = null;
			else
				mNamespace = mElementNamespaces.peek();
		}
		catch (XMLStreamException e)
		{
			throw new SerializationException(e);
		}
	}

	@Override
	public void writeStartDocument() throws SerializationException
	{
		try
		{
			mStreamWriter.writeStartDocument();
		}
		catch (XMLStreamException e)
		{
			throw new SerializationException(e);
		}
	}

	@Override
	public void writeEndDocument() throws SerializationException
	{
		try
		{
			mStreamWriter.writeEndDocument();
		}
		catch (XMLStreamException e)
		{
			throw new SerializationException(e);
		}
	}

	@Override
	public void flush() throws SerializationException
	{
		try
		{
			mStreamWriter.flush();
		}
		catch (XMLStreamException e)
		{
			throw new SerializationException(e);
		}
	}

	@Override
	public void writeCData(String text) throws SerializationException
	{
		try
		{
			int pos = 0;
			// A CDATA section cannot contain "]]>", so the text is split after each "]]". Example:
			// "a]]>b" writes the sections "a]]" and ">b", and text without "]]>" is written as one
			// section.
			int cdataEnd = text.indexOf("]]>");
			while (cdataEnd > -1)
			{
				mStreamWriter.writeCData(text.substring(pos, cdataEnd + 2));
				pos = cdataEnd + 2;
				cdataEnd = text.indexOf("]]>", pos);
			}
			mStreamWriter.writeCData(pos > 0 ? text.substring(pos) : text);
		}
		catch (XMLStreamException e)
		{
			throw new SerializationException(e);
		}
	}

	@Override
	public void enableSourceTracking(SourceTrack sourceTrack)
	{
		mSourceTrack = sourceTrack;
	}

	@Override
	public void disableSourceTracking()
	{
		mSourceTrack = null;
	}

	@Override
	public SourceTrack getSourceTrack()
	{
		return mSourceTrack;
	}
}
