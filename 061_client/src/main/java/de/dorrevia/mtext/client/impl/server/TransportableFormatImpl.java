/*
 * Holds the document and folder identity, configuration, user id and user properties that describe
 * a transportable output format, and writes or reads them through a StreamParser in one fixed
 * field order. Subclasses supply the format type and decide what to do with task results. Tasks
 * issued for the format are collected with addIssuedTask so that a subclass can match them to
 * results later. The configuration factory must be set before readFromStreamParser runs, because
 * decoding the configuration uses it. getAsStream and getAsEncodedString hand this object to
 * TransportableFormatFactory, which serializes it.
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

public abstract class TransportableFormatImpl implements TransportableFormat,
                                                             Serializable,
                                                             StreamParseable
{
   /**
    * Closed set of format kinds, each identified by an integer id. equals and hashCode look only
    * at the id, so two instances with the same id and different names compare equal.
    */
   static final class TransportableType
   {
      static final int ID_DOCUMENT = 1;
      static final int ID_PRINT = 2;
      static final String NAME_DOCUMENT = "Document";
      static final String NAME_PRINT = "Print";


      public static final TransportableType DOCUMENT =
         new TransportableType(ID_DOCUMENT, NAME_DOCUMENT);

      public static final TransportableType PRINT =
         new TransportableType(ID_PRINT, NAME_PRINT);


      private final int mId;
      private final String mName;

      /**
       * The constructor is private, so code outside this file can only use the DOCUMENT and PRINT
       * constants.
       */
      private TransportableType(int id,
                                String name)
      {
         super();

         mId = id;
         mName = name;
      }

      public int getId()
      {
         return mId;
      }

      public String getName()
      {
         return mName;
      }

      /**
       * Compares ids only, which keeps equals consistent with hashCode returning the id.
       */
      public boolean equals(Object object)
      {
         return object != null &&
            object instanceof TransportableType &&
            ((TransportableType)object).mId == mId;

      }

      public int hashCode()
      {
         return mId;
      }
   }


   /**
    * Raw list of MTextTaskData issued for this format whose results have not been handled yet.
    * Subclasses remove an entry once its task carries a result.
    */
   protected ArrayList mIssuedTasks = new ArrayList();

   /**
    * May be null; the print subclass passes null here.
    */
   protected final DocumentImpl mDocument;
   /**
    * Not written to the stream, so after deserialization it holds only what
    * setConfigurationFactory stored before readFromStreamParser ran.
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

   public TransportableFormatImpl(DocumentImpl document,
                                  long folderId,
                                  String folderName,
                                  long docId,
                                  String docName,
                                  long localDocId,
                                  MultiProperties properties,
                                  Configuration config,
                                  String userGUID)
   {
      super();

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


//*****************************************************************************
// Abstract methods
//*****************************************************************************

   public abstract TransportableType getType();

   protected void addIssuedTask(MTextTaskData task)
   {
      mIssuedTasks.add(task);
   }

   /**
    * Must be called before readFromStreamParser, which decodes the configuration with this
    * factory.
    */
   void setConfigurationFactory(ConfigurationFactory factory)
   {
      mConfigFactory = factory;
   }

//*****************************************************************************
// API: TransportableFormat
//*****************************************************************************

   public String getAsEncodedString(TransportableEncoding encoding)
   {
      return TransportableFormatFactory.writeToEncodedString(this, encoding);
   }

   public InputStream getAsStream()
   {
      // The cast requires writeToStream to return a ByteArrayOutputStream. The whole serialized
      // form is held in memory, and each call returns a new input stream over a copy of those
      // bytes.
      final ByteArrayOutputStream
         output = (ByteArrayOutputStream) TransportableFormatFactory.writeToStream(this);
      final InputStream input =
         new ByteArrayInputStream(output.toByteArray());

      return input;
   }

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

//*****************************************************************************
// Internal API: StreamParseable
//*****************************************************************************

   public void readFromStreamParser(StreamParser parser) throws StreamParserException
   {
      // The read order must match writeToStreamParser exactly: document name, folder name,
      // document id, local document id, folder id, configuration, user id, properties. Reordering
      // either side breaks streams written by the other.
      mDocName = parser.readStringData();
      mFolderName = parser.readStringData();
      mDocId = parser.readLongData();
      mLocalDocId = parser.readLongData();
      mFolderId = parser.readLongData();
      // Receives whatever getConfigurationFactory returns, which is null unless
      // setConfigurationFactory was called first.
      mConfiguration = ConfigurationStreamEncoder.
                              decodeConfiguration(parser, getConfigurationFactory());
      mUserId = parser.readStringData();
      mProperties = parser.readPropertiesData();
   }

   public void writeToStreamParser(StreamParser parser) throws StreamParserException
   {
      parser.writeStringData(mDocName);
      parser.writeStringData(mFolderName);
      parser.writeLongData(mDocId);
      parser.writeLongData(mLocalDocId);
      parser.writeLongData(mFolderId);
      // The configuration sits between the folder id and the user id, which is the same position
      // decodeConfiguration reads it from.
      ConfigurationStreamEncoder.encodeConfiguration(parser, mConfiguration);
      parser.writeStringData(mUserId);
      parser.writePropertiesData(mProperties);
   }
}
