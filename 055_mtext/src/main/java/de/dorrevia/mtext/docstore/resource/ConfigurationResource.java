/*
 * Holds one configuration document either as trimmed in-memory character content or as a
 * ready-made XML Source, and hands it out as a Source or as a byte stream. A Source set later
 * replaces the character content for getSource and getStream, while getOriginalSource still
 * prefers the character content. It can also carry an already parsed form of the configuration and
 * the set of resources referring to it. For cache accounting it reports a fixed size instead of
 * measuring its content.
 */
package de.dorrevia.mtext.docstore.resource;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.docstore.provider.Cache;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IConfigurationResource;
import de.dorrevia.mtext.resource.ResourceReferencedBy;
import de.dorrevia.mtext.resource.ResourceType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

/**
 * An IConfigurationResource implementation.<br/>
 * It provides access to the configuration source either as char array reader/writer or as
 * source/stream.
 */
public class ConfigurationResource 
	extends Resource 
	implements IConfigurationResource, Cache.ISizedContent
{
	/**
	 * Set only by the first constructor. Each read makes a new reader over it, so it can be read
	 * many times.
	 */
	private CharArrayReaderWriter mContent;
	private Source mConfigurationSource;
	
	private Object mParsedCofiguration;
	private final ResourceReferencedBy mReferencedBy = new ResourceReferencedBy();

	/**
	 * Trims the given content right away, so the content must not be null.
	 */
	public ConfigurationResource(DocumentName name, long documentId, CharArrayReaderWriter contentReader, long version, Date validSince, String contentHash) {
		super(name, documentId, version, validSince, contentHash);

		mContent = contentReader;
		mContent.trim();
	}

	public ConfigurationResource(DocumentName name, Source configurationSource, String contentHash) {
		// Source-backed resources have no document id or version (-1 for both), and their validity
		// starts at creation time.
		super(name, -1, -1, new Date(), contentHash);

		mConfigurationSource = configurationSource;
	}

	public ConfigurationResource(DocumentName name, Source configurationSource, long version, Date validSince, String contentHash) {
		super(name, -1, version, validSince, contentHash);

		mConfigurationSource = configurationSource;
	}

	@Override
	public Source getSource() {
		// Once a configuration source exists it takes precedence over the character content.
		if (mConfigurationSource == null)
			return new StreamSource(mContent.toReader());
		else
			return mConfigurationSource;
	}

	@Override
	public InputStream getStream() throws IOException {
		// The character content is encoded as UTF-8 bytes.
		if (mConfigurationSource == null)
			return CharsetHelper.readerToStream(mContent.toReader(), "UTF-8");
		else
			return streamFromSource(mConfigurationSource);
	}

	@Override
	public ResourceType getResourceType() {
		return ResourceType.CONFIGURATION;
	}

	@Override
	public Object getParsedConfiguration() {
		return mParsedCofiguration;
	}
	
	public void setParsedConfiguration(Object parsedConfiguration) {
		mParsedCofiguration = parsedConfiguration;
	}

	@Override
	public void setConfigurationSource(Source configurationSource) {
		mConfigurationSource = configurationSource;
	}
	
	public ResourceReferencedBy getReferencedBy() {
		return mReferencedBy;
	}

	/**
	 * Opposite precedence to getSource: the stored character content wins, so this still returns
	 * the loaded text after setConfigurationSource has replaced the source.
	 */
	@Override
	public Source getOriginalSource() {
		if (mContent == null)
			return mConfigurationSource;
		return new StreamSource(mContent.toReader());
	}

	/**
	 * Fixed size estimation of 3 MB.
	 */
	@Override
	public long getSize() {
		return 3145728L;
	}
}
