/*
 * Base for transportable forms of a document, holding the document and folder names and ids, a
 * configuration, a user id and user-defined properties. writeToStreamParser and
 * readFromStreamParser serialize these fields in one fixed order. getAsStream and
 * getAsEncodedString leave the writing to TransportableFormatFactory. Subclasses give the concrete
 * type and handle API execution results, and issued tasks are collected through addIssuedTask.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.ConfigurationFactory;
import de.dorrevia.mtext.api.TransportableFormat;
import de.dorrevia.mtext.clientserver.ConfigurationStreamEncoder;
import de.dorrevia.mtext.clientserver.MTextTaskData;
import de.dorrevia.mtext.clientserver.StreamParseable;
import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.StreamParserException;
import de.dorrevia.mtext.util.MultiProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Abstract base class for handling transportable format
 */
public abstract class TransportableFormatImpl implements TransportableFormat, Serializable, StreamParseable
{
    /**
     * Typed constant with the two instances DOCUMENT and PRINT; equals and hashCode use the id
     * only, so the name plays no part in equality.
     */
    static final class TransportableType
    {
        static final int ID_DOCUMENT = 1;
        static final int ID_PRINT = 2;

        static final String NAME_DOCUMENT = "Document";
        static final String NAME_PRINT = "Print";

        private final int mId;
        private final String mName;

        private TransportableType(int id, String name)
        {
            this.mId = id;
            this.mName = name;
        }

        public int getId()
        {
            return mId;
        }

        public String getName()
        {
            return mName;
        }

        public boolean equals(Object object)
        {
            if (object != null && (object instanceof TransportableType) && ((TransportableType) object).mId == this.mId)
                return true;
            else
                return false;
        }

        public int hashCode()
        {
            return mId;
        }

        public static final TransportableType DOCUMENT = new TransportableType(ID_DOCUMENT, NAME_DOCUMENT);
        public static final TransportableType PRINT = new TransportableType(ID_PRINT, NAME_PRINT);
    }

    /**
     * Raw list of the tasks passed to addIssuedTask; it is not part of the stream format.
     */
    protected ArrayList mIssuedTasks = new ArrayList();

    protected final DocumentImpl mDocument;

    /**
     * Not set by the constructor; it must be set through setConfigurationFactory before
     * readFromStreamParser, which uses it to decode the configuration.
     */
    private ConfigurationFactory mConfigFactory;

    protected String mDocName;
    protected String mFolderName;
    protected long mDocId;
    protected long mLocalDocId;
    protected long mFolderId;

    protected Configuration mConfiguration;
    protected String mUserId;
    protected MultiProperties mProperties;

    public TransportableFormatImpl(DocumentImpl document, long folderId, String folderName, long docId, String docName,
            long localDocId, MultiProperties properties, Configuration config, String userGUID)
    {
        mDocument = document;
        mFolderId = folderId;
        mFolderName = folderName;
        mDocId = docId;
        mDocName = docName;
        mLocalDocId = localDocId;
        mConfiguration = config;
        mUserId = userGUID;
        mProperties = properties;
    }

    protected void addIssuedTask(MTextTaskData task)
    {
        mIssuedTasks.add(task);
    }

    void setConfigurationFactory(ConfigurationFactory factory)
    {
        mConfigFactory = factory;
    }

    public String getAsEncodedString(TransportableFormat.TransportableEncoding encoding)
    {
        return TransportableFormatFactory.writeToEncodedString(this, encoding);
    }

    public InputStream getAsStream()
    {
        // The cast requires writeToStream to return a ByteArrayOutputStream; its bytes are copied
        // into a new in-memory input stream.
        ByteArrayOutputStream output = (ByteArrayOutputStream) TransportableFormatFactory.writeToStream(this);
        InputStream input = new ByteArrayInputStream(output.toByteArray());
        return input;
    }

    public abstract TransportableType getType();

    public String getDocumentName()
    {
        return mDocName;
    }

    public String getFolderName()
    {
        return mFolderName;
    }

    public long getDocumentId()
    {
        return mDocId;
    }

    public long getLocalDocumentId()
    {
        return mLocalDocId;
    }

    public long getFolderId()
    {
        return mFolderId;
    }

    public Configuration getConfiguration()
    {
        return mConfiguration;
    }

    public ConfigurationFactory getConfigurationFactory()
    {
        return mConfigFactory;
    }

    public String getUserId()
    {
        return mUserId;
    }

    public MultiProperties getUserDefinedProperties()
    {
        return mProperties;
    }

    public abstract void setApiExecutionResult(String key, Object value);

    /**
     * Reads the fields in exactly the order writeToStreamParser writes them; changing one order
     * without the other breaks the round trip.
     */
    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        mDocName = parser.readStringData();
        mFolderName = parser.readStringData();
        mDocId = parser.readLongData();
        mLocalDocId = parser.readLongData();
        mFolderId = parser.readLongData();
        mConfiguration = ConfigurationStreamEncoder.decodeConfiguration(parser, getConfigurationFactory());
        mUserId = parser.readStringData();
        mProperties = parser.readPropertiesData();
    }

    /**
     * Order: document name, folder name, document id, local document id, folder id, configuration,
     * user id, properties.
     */
    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        parser.writeStringData(mDocName);
        parser.writeStringData(mFolderName);
        parser.writeLongData(mDocId);
        parser.writeLongData(mLocalDocId);
        parser.writeLongData(mFolderId);
        ConfigurationStreamEncoder.encodeConfiguration(parser, mConfiguration);
        parser.writeStringData(mUserId);
        parser.writePropertiesData(mProperties);
    }
}
