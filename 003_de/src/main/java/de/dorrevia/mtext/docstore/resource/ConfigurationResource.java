/*
 * Holds a configuration document either as stored characters with a document id, or as an XML
 * Source built at runtime, where the id is -1. getSource and getStream prefer a Source, whether
 * given at construction or later through setConfigurationSource, and otherwise build a new stream
 * from the characters on each call. A parsed form can be parked on the resource for reuse, and the
 * cache weighs every instance the same.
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

public class ConfigurationResource extends Resource implements IConfigurationResource, Cache.ISizedContent {
    private CharArrayReaderWriter mContent;
    private Source mConfigurationSource;
    /**
     * Holds whatever parsed form a caller stores; the resource itself never reads or fills it.
     */
    private Object mParsedCofiguration;
    private final ResourceReferencedBy mReferencedBy = new ResourceReferencedBy();

    public ConfigurationResource(DocumentName name, long documentId, CharArrayReaderWriter contentReader, long version, Date validSince, String contentHash) { 
        super(name, documentId, version, validSince, contentHash);
        this.mContent = contentReader;
        this.mContent.trim();
    }

    public ConfigurationResource(DocumentName name, Source configurationSource, String contentHash) {
        // With no stored document, both the document id and the version are -1, and validity
        // starts at construction time.
        super(name, -1, -1, new Date(), contentHash);
        this.mConfigurationSource = configurationSource;
    }

    public ConfigurationResource(DocumentName name, Source configurationSource, long version, Date validSince, String contentHash) {
        super(name, -1, version, validSince, contentHash);
        this.mConfigurationSource = configurationSource;
    }

    @Override
    public Source getSource() {
        // While no Source is set, each call wraps a new reader over the stored characters, so
        // every call reads from the beginning.
        if (mConfigurationSource == null) {
            return new StreamSource(mContent.toReader());
        }
        return mConfigurationSource;
    }

    @Override
    public InputStream getStream() throws IOException {
        if (mConfigurationSource == null) {
            // The stored characters are handed out encoded as UTF-8 bytes.
            return CharsetHelper.readerToStream(mContent.toReader(), "UTF-8");
        }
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

    @Override
    public void setParsedConfiguration(Object parsedConfiguration) {
        this.mParsedCofiguration = parsedConfiguration;
    }

    @Override
    public void setConfigurationSource(Source configurationSource) {
        this.mConfigurationSource = configurationSource;
    }

    @Override
    public ResourceReferencedBy getReferencedBy() {
        return this.mReferencedBy;
    }

    @Override
    public Source getOriginalSource() {
        // Always reads the stored characters, even after setConfigurationSource has replaced the
        // Source that getSource returns.
        return new StreamSource(mContent.toReader());
    }

    @Override
    public long getSize() {
        // fixed cache weight of 3 MB
        return 3145728L;
    }
}
