/*
 * Packages a text document into a serializable form holding its content, a header with timestamps,
 * principals and lock data, printout records, user properties and API execution results. When
 * built from a live document, checkAndFillContent copies the content and metadata out of it, and
 * that copy runs again before every encoded-string or stream export, followed by
 * checkTransportableReady. readFromStreamParser consumes fields in exactly the order
 * writeToStreamParser emits them; getCopyOf and the factory rely on this round trip. An optional
 * close task supplies a return code that gates readiness and is cached once fetched.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.DocumentAccessMode;
import de.dorrevia.mtext.api.DocumentRuntimeException;
import de.dorrevia.mtext.api.Job;
import de.dorrevia.mtext.api.JobNotTerminatedException;
import de.dorrevia.mtext.api.TransportableDocumentFormat;
import de.dorrevia.mtext.api.TransportableFormat;
import de.dorrevia.mtext.api.TransportableFormatNotAvailableException;
import de.dorrevia.mtext.api.client.EditDocumentResult;
import de.dorrevia.mtext.client.EditDocumentResultImpl;
import de.dorrevia.mtext.clientserver.StreamParseable;
import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.StreamParserException;
import de.dorrevia.mtext.clientserver.TaskCloseDocumentData;
import de.dorrevia.mtext.clientserver.TaskResult;
import de.dorrevia.mtext.clientserver.TaskResultContent;
import de.dorrevia.mtext.clientserver.TaskResultDocHeader;
import de.dorrevia.mtext.clientserver.TaskResultPrintoutInfo;
import de.dorrevia.mtext.docstore.model.PrintoutInfo;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.misc.PasswordEncryptor;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Transportable format of a text document: the document content together with its header,
 * printout information and properties. Like all transportable formats it has a 
 * de.dorrevia.mtext.clientserver.StreamParseable implementation, used for the BASE64-encoded string 
 * representation and for the byte stream representation.
 */
public class TransportableDocumentFormatImpl extends TransportableFormatImpl implements TransportableDocumentFormat, StreamParseable
{
    /**
     * Value for a temporary document. 
     */
    public static final int DOCTYPE_TEMPORARY = 1;

    /**
     * Value for a persistent document.
     */
    public static final int DOCTYPE_PERSISTENT = 2;

    /**
     * Callers pass DOCTYPE_TEMPORARY or DOCTYPE_PERSISTENT, but the no-argument constructor leaves
     * it at 0, which is neither. Such an instance therefore goes through the same content check as
     * a persistent one in checkTransportableReady until a stream read overwrites the value.
     */
    private int mDocumentType;

    /**
     * Copied from the document's state at construction, otherwise 0; checkTransportableReady
     * derives content availability from it through DocumentImpl.isContentAvailable.
     */
    private int mDocumentState;
    
    /**
     * Filled by the document in checkAndFillContent, and replaced by a fresh instance when read
     * from a stream.
     */
    private TaskResultContent mContentData = new TaskResultContent();

    private DocumentAccessMode mDocumentAccessMode;

    private String mDocumentDescription;
    
    private TaskResultDocHeader mResultDocHeader = new TaskResultDocHeader();
    
    private TaskResultPrintoutInfo mPrintInfo = new TaskResultPrintoutInfo(null);
    
    /**
     * Optional close task associated with the object.
     */
    private TaskCloseDocumentData mRelatedCloseTask = null;
    
    /**
     * Return code of the related close task, once its result has been fetched.
     */
    private Integer mRelatedCloseTaskReturnCode = null;
    
    /**
     * Set from the document's changed flag for user-defined properties, by
     * setUserDefinedProperties when the properties differ, or from the stream.
     */
    private boolean mPropertiesModified;
    
    /**
     * Results set by API execution
     */
    private final EditDocumentResultImpl mEditDocumentResult = new EditDocumentResultImpl(); 

    /**
     * Creates a new TransportableDocumentFormat instance.
     * 
     * @param document Document instance
     * @param folderId Folder ID of the document
     * @param folderName Name of the folder containing the document
     * @param docId Document ID
     * @param docName Name of the document
     * @param localDocId Local document ID
     * @param mtextProperties User defined properties
     * @param config Configuration                                              
     * @param userGUID User GUID
     * @param documentType Document type, see the static fields of this class
     * @param accessMode Access mode of the document
     * @param description Description of the document (optional)
     */
    TransportableDocumentFormatImpl(DocumentImpl document, long folderId, String folderName, long docId, String docName,
                                    long localDocId, MultiProperties mtextProperties, Configuration config, 
                                    String userGUID, int documentType, DocumentAccessMode accessMode, String description)
    {
        super(document, folderId, folderName, docId, docName, localDocId, mtextProperties, config, userGUID);
        mDocumentType = documentType;
        // Without a document, the state stays 0 and the properties-modified flag stays false.
        mDocumentState = 0;
        if(document != null)
        {
            mDocumentState = document.mDocumentState;
            mPropertiesModified = document.mUserDefinedPropertiesChanged;
        }
        mDocumentAccessMode = accessMode;
        mDocumentDescription = description;
        mRelatedCloseTask = null;
        
        // Runs last, after type, access mode and description are set. It does nothing without a
        // document; otherwise it throws if any of the document checks it calls fails.
        checkAndFillContent();
    }
    
    TransportableDocumentFormatImpl()
    {
        // Creates an empty instance with no document, used as the target of readFromStreamParser
        // by getCopyOf and by the factory.
        this(null, 0, null, 0, null, 0, null, null, null, 0, 
             DocumentAccessMode.READ_WRITE, null);
    }

    @Override
    public TransportableType getType()
    {
        return TransportableType.DOCUMENT;
    }
    
    public int getDocumentType()
    {
        return mDocumentType;
    }
    
    public int getDocumentState()
    {
        return mDocumentState;
    }

    public TaskResultContent getContent()
    {
        return mContentData;
    }
    
    public DocumentInformationImpl createDocumentInformation(MTextImpl mtext, DocumentImpl document, FolderImpl folder)
    {
        // Builds the information view from the header and printout array held here, not from the
        // live document, and passes no defaults object.
        return new TextDocumentInformationImpl(mtext, folder, mResultDocHeader, mPrintInfo.getPrintout(), document, null);
    }

    public DocumentAccessMode getDocumentAccessMode()
    {
        return mDocumentAccessMode;
    }

    @Override
    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        // Base class fields come first. Everything below must match writeToStreamParser field by
        // field: type, state, content, access-mode value, description, header, printout info,
        // properties flag, result entries, then the optional close return code.
        super.readFromStreamParser(parser);

        mDocumentType = parser.readIntData();
        mDocumentState = parser.readIntData();
        mContentData = new TaskResultContent();
        mContentData.readFromStreamParser(parser);
        mDocumentAccessMode = DocumentAccessMode.getAccessModeByValue(parser.readIntData());
        mDocumentDescription = parser.readStringData();
        mResultDocHeader.readFromStreamParser(parser);
        mPrintInfo.readFromStreamParser(parser);
        mPropertiesModified = parser.readBooleanData();
        
        // Entries are added to the existing result map, which is empty on a freshly constructed
        // instance.
        int count = parser.readIntData();
        for (int i = 0; i < count; i++)
        {
            String key = parser.readStringData();
            Object value = parser.readObjectData();
            mEditDocumentResult.put(key, value);
        }
        
        // The close task itself is not in the stream, only its return code, written as a presence
        // flag followed by the int. A read copy therefore has no task and keeps the code as a
        // plain value; for example, flag true followed by 0 gives return code 0, and flag false
        // gives null.
        mRelatedCloseTask = null;
        mRelatedCloseTaskReturnCode = parser.readBooleanData() ? parser.readIntData() : null;
    }
    
    @Override
    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);
        
        parser.writeIntData(mDocumentType);
        parser.writeIntData(mDocumentState);
        mContentData.writeToStreamParser(parser);
        parser.writeIntData(mDocumentAccessMode.getAccessModeValue());
        parser.writeStringData(mDocumentDescription);
        mResultDocHeader.writeToStreamParser(parser);
        mPrintInfo.writeToStreamParser(parser);
        parser.writeBooleanData(mPropertiesModified);
        
        parser.writeIntData(mEditDocumentResult.size());
        Iterator<Map.Entry<String, Object>> it = mEditDocumentResult.getEntries();
        while (it.hasNext())
        {
            Map.Entry<String, Object> entry = it.next();
            parser.writeStringData(entry.getKey());
            parser.writeObjectData(entry.getValue());
        }

        try
        {
            // Fetching the code may pull it from the close task and cache it. If that task has no
            // result yet, the write fails, wrapped as a StreamParserException.
            Integer closeReturnCode = getRelatedCloseTaskReturnCode();

            parser.writeBooleanData(closeReturnCode != null);
            if(closeReturnCode != null)
            {
                parser.writeIntData(closeReturnCode.intValue());
            }
        }
        catch (JobNotTerminatedException except)
        {
            throw new StreamParserException(except.getMessage(), except);
        }
    }

    @Override
    public int getStreamParseableId()
    {
        return 28;
    }
    
    String getDocumentDescription()
    {
        return mDocumentDescription;
    }
    
    /**
     * Checks whether the content of the associated document is available.
     * @throws TransportableFormatNotAvailableException if the content is not available
     */
    public void checkTransportableFormatNotAvailable() throws TransportableFormatNotAvailableException
    {
        // Dereferences mDocument without a check; checkAndFillContent calls this only inside its
        // own null check.
        if (!mDocument.isContentAvailable())
        {
            throw new TransportableFormatNotAvailableException(
                "Transportable format not ready. Document content not available.", mDocument, this);
        }
    }
    
    public void checkTransportableReady() throws TransportableFormatNotAvailableException
    {
        try
        {
            // Readiness rules: a temporary document is always ready. Otherwise the stored state
            // must report available content, and the close-task return code, if there is one, must
            // be 0. For example, a persistent document with content and close code 3 is not ready,
            // and a close task with no result also ends in the exception below.
            if (mDocumentType == DOCTYPE_TEMPORARY) return;
            if (isContentAvailable())
            {
                Integer closeReturnCode = getRelatedCloseTaskReturnCode();
                if (closeReturnCode == null || closeReturnCode == 0) return;
            }
        }
        catch (JobNotTerminatedException e)
        {
            // treated as not ready
        }
        throw new TransportableFormatNotAvailableException(
            "Transportable format not ready. Job not executed.", mDocument, this);
    }
    
    /**
     * @return whether the document state indicates available content
     */
    private boolean isContentAvailable()
    {
        return DocumentImpl.isContentAvailable(mDocumentState);
    }
    
    /**
     * Writes the content of the associated document into this instance and
     * initializes the fields with the corresponding values of the document. 
     */
    protected void checkAndFillContent()
    {
        if (mDocument != null)
        {
            // All checks run before any data is copied, so a failing check leaves the content and
            // header of this instance untouched.
            checkTransportableFormatNotAvailable();
            
            mDocument.checkDocumentWasEdited();

            mDocument.checkInstanceClosed();
            // write document content into the content data
            try
            {
                // An IOException from writing the content is rethrown unchecked, carrying the
                // document.
                mDocument.writeContent(mContentData);
            }
            catch (IOException e)
            {
                throw new DocumentRuntimeException(e.toString(), mDocument, e);
            }
            
            // Identity fields inherited from the base class are refreshed from the document on
            // every call, so later exports carry the document's current values.
            mDocId = mDocument.getDocumentId();
            mFolderId = mDocument.getFolderId();
            mLocalDocId = mDocument.getLocalDocumentId();
            mDocName = mDocument.getName();
            mFolderName = mDocument.getFolderName();

            DocumentInformationImpl di = (DocumentInformationImpl)mDocument.intGetDocumentInformation();
            
            // Header timestamps are stored as plain Dates and principals as GUIDs. Both helpers
            // map null input to null, and the GUID helper also returns null for any principal that
            // is not a PrincipalImpl.
            mResultDocHeader.setChanged(getDateFromTimestamp(di.getLastModifiedTimestamp()));
            mResultDocHeader.setChangedBy(getGuidFromPrincipal(di.getLastModifiedPrincipal()));
            mResultDocHeader.setCreated(getDateFromTimestamp(di.getCreationTimestamp()));
            mResultDocHeader.setCreatedBy(getGuidFromPrincipal(di.getCreationPrincipal()));
            mResultDocHeader.setPrinted(getDateFromTimestamp(di.getLastPrintedTimestamp()));
            mResultDocHeader.setPrintedBy(getGuidFromPrincipal(di.getLastPrintedPrincipal()));
            mResultDocHeader.setName(di.getDocumentName());
            mResultDocHeader.setDocumentId(mDocId);
            mResultDocHeader.setDescription(di.getDocumentDescription());
            // The password goes into the header in the form returned by PasswordEncryptor.encode,
            // not as read from the document information.
            mResultDocHeader.setPassword(PasswordEncryptor.encode(di.getPassword()));
            mResultDocHeader.setLockState(di.getLockState());
            mResultDocHeader.setLockDate(getDateFromTimestamp(di.getLockedDate()));
            mResultDocHeader.setLockedBySession(di.getLockedBySession());
            mResultDocHeader.setLockedByUser(getGuidFromPrincipal(di.getLockedByUser()));
            mResultDocHeader.setHoldLockOnSessionEnd(di.isHoldLockOnSessionEnd());
            mResultDocHeader.setResourceType(di.getResourceType().name());
            mResultDocHeader.setVersioning(di.isVersioning());
            
            mPrintInfo.setPrintout(di.getPrintoutInfo());
        }
    }
    
    private String getGuidFromPrincipal(Principal principal)
    {
        // Only PrincipalImpl yields a GUID here; any other principal type, or null, yields null.
        if(principal instanceof PrincipalImpl)
        {
            return ((PrincipalImpl)principal).getGUID();
        }
        else
        {
            return null;
        }
    }
    
    private static java.util.Date getDateFromTimestamp(Timestamp ts)
    {
        java.util.Date dt = null;
        if(ts != null)
        {
            // Only the millisecond value is copied, so any sub-millisecond nanoseconds of the
            // Timestamp are not kept in the Date.
            dt = new java.util.Date(ts.getTime());
        }
        return dt;
    }
    
    @Override
    public String getAsEncodedString(TransportableEncoding encoding)
    {
        // Content and header are refreshed before the readiness check, so the export reflects the
        // document at call time; a not-ready state throws instead of producing output.
        checkAndFillContent();
        checkTransportableReady();
        return super.getAsEncodedString(encoding);
    }

    @Override
    public InputStream getAsStream()
    {
        // Same order as getAsEncodedString: refresh, check readiness, then let the base class
        // serialize.
        checkAndFillContent();
        checkTransportableReady();
        return super.getAsStream();
    }

    public void update(Properties properties)
    {
        if(properties != null)
        {
            // Only the Timestamp entry is used, and it must hold a java.util.Date or the cast
            // fails; all other keys are ignored.
            java.util.Date timestamp = (java.util.Date)properties.get("Timestamp");
            if(timestamp != null)
            {
                mResultDocHeader.setChanged(timestamp);
            }
        }
    }
    
    public void setUserDefinedProperties(MultiProperties properties)
    {
        // Passing properties equal to the stored ones leaves the flag untouched. When nothing is
        // stored yet, any argument, even null, counts as a change and sets the flag.
        if(mProperties == null || !mProperties.equals(properties))
        {
            mProperties = properties;
            mPropertiesModified = true;
        }
    }
    
    public Timestamp getChangedTimestamp()
    {
        java.util.Date changed = mResultDocHeader.getChanged();
        Timestamp result;
        if(changed != null)
        {
            result = new Timestamp(changed.getTime());
        }
        else
        {
            result = null;
        }
        return result;
    }
    
    public String getCurrentLockGUID()
    {
        // Returns the header's locked-by-session value as the current lock GUID.
        return mResultDocHeader.getLockedBySession();
    }
    
    public boolean isPropertiesModified()
    {
        return mPropertiesModified;
    }
    
    /**
     * Sets the close task whose return code is used once its result is available.
     * @param taskData
     */
    protected void setRelatedCloseTask(TaskCloseDocumentData taskData)
    {
        mRelatedCloseTask = taskData;
    }
    
    private Integer getRelatedCloseTaskReturnCode() throws JobNotTerminatedException
    {
        // The task result is read only once: the code is then cached and the task reference
        // dropped, so later calls return the cached value. Without a close task, the cached value
        // is returned, which may be null.
        if (mRelatedCloseTask != null)
        {
            TaskResult taskResult = mRelatedCloseTask.getResult();
            if(taskResult == null)
            {
                // mDocument may be null, in which case the exception carries no job.
                Job job = mDocument == null ? null : mDocument.getJob();
                throw new JobNotTerminatedException(
                    "No result available for related close task - corresponding job has not been executed yet.", job);
            }
            
            mRelatedCloseTaskReturnCode = taskResult.getReturnCode();
            mRelatedCloseTask = null;
        }
        return mRelatedCloseTaskReturnCode;
    }
    
    /**
     * Create a copy of a transportable document format by the stream parser interface
     * @param source Instance, that has to be copied
     * @return New instance of same type with same content as source instance
     * @throws TransportableFormatNotAvailableException 
     */
    public static TransportableDocumentFormatImpl getCopyOf(TransportableDocumentFormatImpl source) throws TransportableFormatNotAvailableException
    {
        ByteArrayInputOutputStream stream = new ByteArrayInputOutputStream();
        
        try
        {
            // Serializes the source into an in-memory buffer and reads it back into an empty
            // instance; the configuration factory is copied explicitly before reading.
            source.writeToStreamParser(new StreamParser(stream));
            TransportableDocumentFormatImpl cloned = new TransportableDocumentFormatImpl();
            cloned.setConfigurationFactory(source.getConfigurationFactory());
            cloned.readFromStreamParser(new StreamParser(stream.toInputStream()));
            
            return cloned;
        }
        catch (StreamParserException e)
        {
            // Any stream failure, including a close task that has no result yet, surfaces as
            // TransportableFormatNotAvailableException for the source.
            throw new TransportableFormatNotAvailableException("Error creating a copy of transportable object.",
                source.mDocument, source, e);
        }
    }

    public TaskResultDocHeader getResultDocHeader()
    {
        return mResultDocHeader;
    }

    public void setResultDocHeader(TaskResultDocHeader resultDocHeader)
    {
        // Replaces the header object itself, so later checkAndFillContent calls write into the new
        // object.
        mResultDocHeader = resultDocHeader;
    }

    public EditDocumentResult getEditDocumentResult()
    {
        return mEditDocumentResult;
    }

    @Override
    public void setApiExecutionResult(String key, Object value)
    {
        // Results are stored under their key and travel with the stream as key-value pairs after
        // the properties flag.
        mEditDocumentResult.put(key, value);
    }

    public void addPrintoutInfo(PrintoutInfo printout)
    {
        // Appends one entry by copying into an array one element longer. For example, 2 existing
        // entries give a new array of 3 with the printout at index 2; with no array yet, a
        // single-entry array is created.
        PrintoutInfo[] current = mPrintInfo.getPrintout();
        if(current == null)
        {
            mPrintInfo.setPrintout(new PrintoutInfo[] {printout});
        }
        else
        {
            PrintoutInfo[] updated = Arrays.copyOf(current, current.length+1);
            updated[updated.length-1] =  printout;
            mPrintInfo.setPrintout(updated);
        }
    }
}
