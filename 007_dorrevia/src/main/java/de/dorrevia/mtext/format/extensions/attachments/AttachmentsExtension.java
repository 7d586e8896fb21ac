package de.dorrevia.mtext.format.extensions.attachments;

import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.fop.apps.DelegatingURIResolver;
import org.apache.fop.util.XMLUtil;
import org.apache.xmlgraphics.util.XMLizable;
import org.apache.xmlgraphics.util.io.Base64EncodeStream;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Encapsulates named binary attachments (embedded resources) of an MFD.
 *
 * The attachments are written base64-encoded to the MFD and can be delivered to resource lookups
 * by wrapping an uri resolver.
 */
public class AttachmentsExtension implements XMLizable
{

    /** URI scheme for attachments */
    public static final String  MFD_ATTACHMENT_URI_SCHEME = "mfdattachment";

	/** empty attributes implementation */
	private final static AttributesImpl EMPTY_ATTS = new AttributesImpl();

	/**
	 * Generates ids for all the attachments instances that are created in the system, so the different
	 * instances can be told apart.
	 */
	private static AtomicLong mAttachmentsIdGenerator = new AtomicLong(0);

	// this is the id for the specific instance
	private long mId;

	/**
	 * Encapsulates data for an attachment.
	 *
	 */
	public static class AttachmentData
	{
		/** the data for the attachment */
		private final byte[] mData;

		/**
		 * Creates data from a stream.
		 *
		 * @param stream
		 * 	The stream to store as attachment.  It will be read completely.
		 *
		 * @throws IOException
		 * 	If there are problems reading from the stream.
		 */
		AttachmentData(InputStream stream) throws IOException
		{
			// The stream is read here, so the caller's stream is not needed after addStream
			// returns.
			ByteArrayInputOutputStream ios = new ByteArrayInputOutputStream();
			ios.readFrom(stream);
			mData = ios.toByteArray();
		}

		/**
		 * Creates data from binary data.
		 *
		 * @param data
		 * 	The binary data for the attachment.
		 */
		AttachmentData(byte[] data)
		{
			// The array is kept as given and getData returns the same array, so changes by the
			// caller show up in the attachment.
			mData = data;
		}

		/**
		 * Returns the binary data for this attachment.
		 *
		 * @return
		 * 	The binary data for this attachment.
		 */
		public byte[] getData()
		{
			return mData;
		}

		/**
		 * Returns an input stream to retrieve the data.
		 *
		 * @return
		 *	An input stream to retrieve the data.
		 */
		public InputStream toInputStream()
		{
			// Each call returns an independent stream, so every resolve starts at the first byte.
			return new ByteArrayInputStream(mData);
		}

		/**
		 * Encodes the data to base64.
		 *
		 * @return
		 * 	The encoded data.
		 *
		 * @throws IOException
		 * 	If there are problems encoding the data.
		 */
		public String encodeData() throws IOException
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			Base64EncodeStream base64 = new Base64EncodeStream(stream);
			try
			{
				IOUtils.copy(new ByteArrayInputStream(mData), base64);
			}
			finally
			{
				// The buffer is read only after the encoder is closed, so its pending output is
				// included.
				base64.close();
			}
			return stream.toString("UTF-8");
		}
	}

	/** the actual attachments mapped by their names */
	private final Map<String, AttachmentData> mAttachments = new HashMap<String, AttachmentData>();

	/**
	 * Creates an empty attachments extension.
	 */
	public AttachmentsExtension()
	{
		// Ids start at 1 and are unique per JVM, even across threads.
		mId = mAttachmentsIdGenerator.incrementAndGet();
	}

	/**
	 * Adds an attachment from a stream.
	 *
	 * @param name
	 * 	The name (or path) for the attachment.
	 * @param attachStream
	 * 	The stream with the binary data of the attachment. It will be read completely.
	 *
	 * @return
	 * 	This instance for chaining.
	 *
	 * @throws IOException
	 * 	If there are problems reading the data for the attachment.
	 */
	public AttachmentsExtension addStream(String name, InputStream attachStream) throws IOException
	{
		// Names are stored normalized, so "a\\b.png" and "a/b.png" refer to the same attachment.
		mAttachments.put(normalizeName(name), new AttachmentData(attachStream));
		return this;
	}

	/**
	 * Adds an attachment from binary data.
	 *
	 * @param name
	 * 	The name (or path) for the attachment.
	 * @param data
	 * 	The binary data for the attachment.
	 *
	 * @return
	 * 	This instance for chaining.
	 */
	public AttachmentsExtension addData(String name, byte[] data)
	{
		mAttachments.put(normalizeName(name), new AttachmentData(data));
		return this;
	}

	/**
	 * Normalizes the name of an attachment. This will replace all backslashes with slashes.
	 *
	 * @param name
	 * 	The name (or path) to normalize.
	 *
	 * @return
	 * 	The normalized name.
	 */
	private String normalizeName(String name)
	{
		return name.replace('\\', '/');
	}

	/**
	 * Returns the stream for an attachment.
	 *
	 * @param name
	 * 	The name for the attachment. This can also be a path.
	 *
	 * @return
	 * 	The stream for the attachment or null if none exists.
	 */
	public InputStream getAttachmentStream(String name)
	{
		AttachmentData attachmentData = mAttachments.get(normalizeName(name));
		return attachmentData == null ? null : attachmentData.toInputStream();
	}

	/**
	 * Checks for a specific atttachment stream.
	 *
	 * @param name
	 * 	The name of the attachment. This can also be a path.
	 *
	 * @return
	 * 	True if such an attachment exists.
	 */
	public boolean hasAttachmentStream(String name)
	{
		// Lookups normalize too, so either slash style finds the entry.
		return mAttachments.get(normalizeName(name)) != null;
	}

	/**
	 * Returns all attachments: name => data.
	 *
	 * @return
	 * 	All attachments.
	 */
	public Map<String, AttachmentData> getAttachments()
	{
		// Returns the live map, not a copy; changes made through it affect this extension.
		return mAttachments;
	}

	/**
	 * Writes the attachments to the MFD.
	 *
	 * @param handler
	 * 	The SAX handler to output the data to.
	 *
	 * @throws SAXException
	 * 	If there are problems writing to the handler.
	 */
	@Override
	public void toSAX(ContentHandler handler) throws SAXException
	{
		// Writes what AttachmentsContentHandler reads: one attachments element with one attachment
		// element per entry, holding name and base64 data as attributes. An empty map gives an
		// empty attachments element.
		handler.startPrefixMapping("", AttachmentsContentHandler.NS);
		handler.startElement(AttachmentsContentHandler.NS, AttachmentsContentHandler.ATTACHMENTS, AttachmentsContentHandler.ATTACHMENTS, EMPTY_ATTS);
		// HashMap order, so the element order is not stable between runs.
		for (Map.Entry<String, AttachmentData> attachEntry : mAttachments.entrySet())
		{
			AttributesImpl atts = new AttributesImpl();
			XMLUtil.addAttribute(atts, AttachmentsContentHandler.NAME, attachEntry.getKey());
			try
			{
				XMLUtil.addAttribute(atts, AttachmentsContentHandler.DATA, attachEntry.getValue().encodeData());
			}
			catch (IOException e)
			{
				throw new SAXException(e);
			}
			handler.startElement(AttachmentsContentHandler.NS, AttachmentsContentHandler.ATTACHMENT, AttachmentsContentHandler.ATTACHMENT, atts);
			handler.endElement(AttachmentsContentHandler.NS, AttachmentsContentHandler.ATTACHMENT, AttachmentsContentHandler.ATTACHMENT);
		}
		handler.endElement(AttachmentsContentHandler.NS, AttachmentsContentHandler.ATTACHMENTS, AttachmentsContentHandler.ATTACHMENTS);
		handler.endPrefixMapping("");
	}


	/**
	 * Delegating uri resolver that delivers attachments for mfdattachment-uris.
	 * URIs in MTX syntax (~/* or /embedded/*, optionally prefixed with mtx:) are converted to
	 * mfdattachment-uris first. Everything else is passed to the delegate.
	 */
	private static class AttachmentsURIResolver extends DelegatingURIResolver implements URIResolver
	{
		/** the attachments extension we deliver the attachments from */
		private final AttachmentsExtension mExtension;

		/**
		 * Creates a new uri resolver.
		 *
		 * @param delegate
		 * 	The underlying delegating uri resolver.
		 */
		public AttachmentsURIResolver(URIResolver delegate, AttachmentsExtension extension)
		{
			super(delegate);
			mExtension = extension;
		}

		/** {@inheritDoc} */
		@Override
		protected Source resolve(String href, String base, boolean imageUri) throws TransformerException
		{
			// check if the uri matches our scheme
			String mtxUri = checkForMtxUri(href);
			String attachmentName = null;
			try
			{
			    // Example: "mtx:~\\img\\a.png" becomes "mfdattachment:/embedded/img/a.png", and
			    // the attachment stored as "/embedded/img/a.png" is returned.
			    URI uri = new URI(mtxUri);
			    String scheme = uri.getScheme();
			    // URIs with another scheme, and attachments not found here, fall through to the
			    // delegate.
			    if (scheme != null && scheme.equals(MFD_ATTACHMENT_URI_SCHEME))
			    {
			        // getPath decodes percent escapes, so the key is matched in its decoded form.
			        attachmentName = uri.getPath();
			    }
			}
			catch (URISyntaxException e)
			{
			    // attachment names that are no valid URIs are looked up as given; anything else
			    // is resolved directly (like paths etc.)
			    String prefix = MFD_ATTACHMENT_URI_SCHEME + ":";
			    if (mtxUri.startsWith(prefix))
			    {
			        attachmentName = mtxUri.substring(prefix.length());
			    }
			}
			if (attachmentName != null)
			{
			    InputStream stream = mExtension.getAttachmentStream(attachmentName);
			    if (stream != null)
			    {
			        return new StreamSource(stream);
			    }
			}

			return super.resolve(href, base, imageUri);

		}

		/**
		 * Checks if this is an URI for embedded resources in MTX-syntax. In this case they are converted to
		 * mfdattachment-uris.
		 *
		 * @param href
		 * 	The uri to check.
		 * @return
		 * 	The resulting uri.
		 */
		private String checkForMtxUri(String href)
		{
			// mtx: is accepted as prefix, too
			if (href.startsWith("mtx:"))
			{
				href = href.substring("mtx:".length());
			}

			// first replace all backslashes
			href = href.replace('\\', '/');

			// check if this is an embedded resource in MTX syntax
			if (href.startsWith("~/"))
			{
				return MFD_ATTACHMENT_URI_SCHEME + ":/embedded/" + href.substring(2);
			}
			else if (href.startsWith("/embedded/"))
			{
				// Example: "/embedded/x.gif" becomes "mfdattachment:/embedded/x.gif".
				return MFD_ATTACHMENT_URI_SCHEME + ":" + href;
			}
			// Backslashes stay replaced even when the href is not an attachment URI.
			return href;
		}

	}

	/**
	 * Wraps an uri-resolver with the attachments mechanism: Afterwards it is capable of delivering
	 * attachments.
	 *
	 * @param uriResolver
	 * 	The uri resolver to wrap.
	 *
	 * @return
	 * 	The wrapped uri resolver.
	 */
	public URIResolver wrapURIResolver(URIResolver uriResolver)
	{
		// check if the uri resolver is already wrapped with us
		if (!isWrappedByThis(uriResolver))
		{
			// A resolver wrapped by another extension is wrapped again, so both lookups are
			// chained.
			return new AttachmentsURIResolver(uriResolver, this);
		}
		else
		{
			// if so, we don't need to do anything
			return uriResolver;
		}
	}

	/**
	 * Removes the wrapper for the attachments uri resolver.
	 *
	 * @param uriResolver
	 * 	The uri resolver to unwrap.
	 *
	 * @return
	 * 	The unwrapped resolver.
	 */
	public URIResolver unwrapURIResolver(URIResolver uriResolver)
	{
		if (isWrappedByThis(uriResolver))
		{
			// Removes one layer only, and only when the outermost layer belongs to this extension.
			return ((AttachmentsURIResolver) uriResolver).getDelegate();
		}
		else
		{
			return uriResolver;
		}
	}

	/**
	 * Checks if the given uri resolver is wrapped by this instance.
	 *
	 * @param uriResolver
	 * 	The uri resolver to check.
	 *
	 * @return
	 * 	True if the given URI resolver is wrapped by this instance.
	 */
	private boolean isWrappedByThis(URIResolver uriResolver)
	{
		if (uriResolver instanceof AttachmentsURIResolver)
		{
			// Compares identity, not content: two extensions with the same attachments are still
			// different.
			return ((AttachmentsURIResolver) uriResolver).mExtension == this;
		}
		return false;
	}

	/**
	 * Returns a unique id for this attachments extension.
	 *
	 * @return
	 * 	The unique id for this attachments extension.
	 */
	public long getAttachmentsExtensionId()
	{
		return mId;
	}

}
