/*
 * Defines the common base of all task messages exchanged with MTextServer: an execution id (exid)
 * that selects the operation, an optional task id string, and a result attached after execution.
 * Subclasses pass one of the EXID_ constants to the constructor. They override
 * readFromStreamParser and writeToStreamParser, calling the super method first and then handling
 * their own fields, so every message starts with the exid and the task id. Java serialization is
 * limited to the same two fields by serialPersistentFields, so the base class writes no result in
 * either path. Subclasses supply the stream-parseable id.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.util.debug.Debug;

import java.io.ObjectStreamField;
import java.io.Serializable;

/**
 * Common (abstract) base class of all task data objects
 * used for communicating with MTextServer.
 * Each task data object contains an exid, an integer
 * value used for identifying the different tasks.
 */
public abstract class TaskData implements Serializable, StreamParseable
{

    /**
     * Operation codes passed to the constructor and kept in mExecId. The values are sparse (14 is
     * followed by 17), so a code cannot be derived from its position in this list.
     */
    public static final int EXID_BASE = 0;
    public static final int EXID_INIT = 1;
    public static final int EXID_FLDRLIST = 2;
    public static final int EXID_DOCOP = 3;
    public static final int EXID_GETDOC = 4;
    public static final int EXID_WRITEDOC = 5;
    public static final int EXID_PRINTDOC = 6;
    public static final int EXID_PRINTTEMP = 7;
    public static final int EXID_FLDROP = 8;
    public static final int EXID_WRITEPART = 9;
    public static final int EXID_FLDRCREATE = 10;
    public static final int EXID_FLDRDELETE = 11;
    public static final int EXID_CLOSEDOC = 12;
    public static final int EXID_GETPROP = 13;
    public static final int EXID_WRITEPROP = 14;
    public static final int EXID_UNLOCKDOC = 17;
    public static final int EXID_GETPACKSET = 18;
    public static final int EXID_GETSTAT = 19;
    public static final int EXID_GETPRINTLST = 20;
    public static final int EXID_DELETEDOC = 21;
    public static final int EXID_WRITEDOCHEAD = 22;
    public static final int EXID_GETTEMPPRINTLST = 23;
    public static final int EXID_WRITEPACKSET = 24;
    public static final int EXID_COPYDOC = 25;
    public static final int EXID_NEWDOC = 26;
    public static final int EXID_FLDRGET = 27;
    public static final int EXID_GETPRINCIPAL = 28;
    public static final int EXID_MODELPREVIEW = 29;
    public static final int EXID_VERIFYUSER = 36;
    public static final int EXID_VERIFYSIGN = 37;
    public static final int EXID_UNDOPACK = 38;
    public static final int EXID_MODELKEYS = 44;
    public static final int EXID_REFRESHPACKHEADERCACHE = 45;
    public static final int EXID_MODELVARINFO = 46;
    public static final int EXID_SERVERTIMEDSHUTDOWN = 48;
    public static final int EXID_EXPORTDOC = 53;
    public static final int EXID_EXPORTTEMP = 54;
    public static final int EXID_RESOLVEDOC = 55;
    public static final int EXID_RESOLVETEMP = 56;
    public static final int EXID_CHECKDOCEXISTENCE = 58;
    public static final int EXID_LOCKDOC = 59;
    public static final int EXID_EXECUTEPGM = 60;
    public static final int EXID_RELOCKDOC = 61;
    public static final int EXID_GETPACKSETSPLIT = 62;
    public static final int EXID_GETPROJECTLIST = 63;
    public static final int EXID_GETPACKAGEINFOLIST = 64;
    public static final int EXID_GETPACKAGEGROUPINFO = 65;
    public static final int EXID_GETPACKAGENAMES = 66;
    public static final int EXID_GETPACKAGEGROUPLIST = 67;
    public static final int EXID_GETFOLDERRIGHTS = 68;
    public static final int EXID_GETGLOBALUSERLIST = 69;
    public static final int EXID_GETPACKAGECONTENT = 70;
    public static final int EXID_REMOVEACTPACKAGE = 71;
    public static final int EXID_CHANGEACTDATE = 72;
    public static final int EXID_GETAUTOEXECPROCEDURES = 73;
    public static final int EXID_GETEXPORTEDMUSER = 76;
    public static final int EXID_IMPORTMUSER = 77;
    public static final int EXID_VERIFYREMOTESERVER = 78;
    public static final int EXID_GETUSERINFO = 79;
    public static final int EXID_CLEANCACHE = 80;
    public static final int EXID_PRINTOFFLINEDOC = 81;
    public static final int EXID_GETUSERPROPERTIES = 82;
    public static final int EXID_MODIFYUSER = 83;
    public static final int EXID_GETDOCUMENTSTRUCTURE = 84;
    public static final int EXID_GETUSERBLOBATTRIBUTES = 85;
    public static final int EXID_FLDRRENAME = 86;
    public static final int EXID_RESOURCEVERSIONLIST = 87;
    public static final int EXID_GETEXPORTEDUSERS = 88;
    public static final int EXID_PROJECTDELETE = 89;
    public static final int EXID_EXECUTE_DOCUMENT = 90;
    public static final int EXID_EXECUTE_TEMP_DOCUMENT = 91;
    public static final int EXID_GETLASTACTIVATION = 92;
    public static final int EXID_SETPACKAGESTATUSINVALID = 93;
    public static final int EXID_GETLOCALPRINTERINFO = 94;
    public static final int EXID_ERASERLIST = 95;
    public static final int EXID_STARTERASER = 96;
    public static final int EXID_SYNCHRONISE_REPOSITORY = 97;
    public static final int EXID_GETREPOSITORYURL = 98;
    public static final int EXID_GETOMSSTATE = 99;
    public static final int EXID_CANCELOMSDOCUMENT = 100;
    public static final int EXID_INVOKEPOSTPROCESS = 101;
    public static final int EXID_GETRUNNINGACTIVATIONS = 102;
    public static final int EXID_GETOMSMFDDOCUMENT = 103;
    public static final int EXID_SETOMSSTATE = 104;
    public static final int EXID_LISTTRANSLATIONS = 105;
    public static final int EXID_GETFOLDERHASH = 106;
    public static final int EXID_GETACTIVATIONSTATS = 107;
    public static final int EXID_REFRESHSERVERNODE = 108;
    public static final int EXID_EXECUTEDATAPROVISIONING = 109;
    public static final int EXID_GETDOCUMENTVERSIONDIFF = 110;
    public static final int EXID_GETDOCUMENTHEADER = 111;
    public static final int EXID_GET_USER_FOLDER_RIGHTS_ATTRIBUTES = 112;
    public static final int EXID_PUBLISH_REQUEST = 113;
    public static final int EXID_GETSTATSLIST = 114;
    public static final int EXID_CREATE_LIBRARY_FOLDER = 115;
    public static final int EXID_CREATE_NEW_PROJECT = 116;
    public static final int EXID_GET_USERS_BY_ATTRIBUTE_VALUE = 117;
    public static final int EXID_GET_ROLES_BY_ATTRIBUTE_VALUE = 118;
    public static final int EXID_READINESS_CHECK = 119;
    public static final int EXID_CONTENTHUB_OPERATION  = 120;
    public static final int EXID_GET_REPOSITORYSYNCSTATE = 121;
    /**
     * Fixed at construction, but readFromStreamParser overwrites it with the value received from
     * the stream.
     */
    protected int mExecId;
    /**
     * Null until setTaskId is called or a stream is read; on the stream it is written right after
     * the exid.
     */
    protected String mTaskId;
    /**
     * Filled by setResult. It is excluded from serialPersistentFields and from the stream methods,
     * so a deserialized task starts without a result.
     */
    protected TaskResult mResult = null;

    /**
     * Stores only the exid; the task id and the result stay unset.
     */
    public TaskData(int execId)
    {
        mExecId = execId;
    }

    public int getExecId()
    {
        return mExecId;
    }

    public String getTaskId()
    {
        return mTaskId;
    }

    public void setTaskId(String value)
    {
        mTaskId = value;
    }

    /**
     * Set the result of the task data.
     * This method may be overloaded by sub classes in order to set the
     * task data's result in the result object as well.
     */
    public void setResult(TaskResult value)
    {
        // TaskDocumentOpData overrides this to copy ids and the document name from the result
        // before storing it here.
        mResult = value;
    }

    public TaskResult getResult()
    {
        return mResult;
    }

    /**
     * Standard Java serialization hook: ObjectOutputStream writes only mExecId and mTaskId for
     * this class, whatever other fields it declares. The names and types listed here must match
     * the declared fields.
     */
    private static final ObjectStreamField[] serialPersistentFields = {
            new ObjectStreamField("mExecId", Integer.TYPE),
            new ObjectStreamField("mTaskId", String.class)};

    /**
     * Reads the exid and then the task id, in the order writeToStreamParser writes them.
     * Subclasses read their own fields only after calling this method.
     */
    @Override
    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        mExecId = parser.readIntData();
        mTaskId = parser.readStringData();
    }

    /**
     * Writes the exid first and then the task id, which gives every subclass message the same
     * leading layout.
     */
    @Override
    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        parser.writeIntData(mExecId);
        parser.writeStringData(mTaskId);
    }

    /**
     * Debugging output
     */
    public void writeDebugTraceInfo()
    {
        // Logs the full class name and the exid at debug level 5, for example "Task
        // de.dorrevia.mtext.clientserver.TaskEraserListData 95".
        Debug.message("Task " + this.getClass().getName() + " " + mExecId,
                5);
    }

    @Override
    public String toString() {
        // Returns only the simple class name, for example "TaskDeleteFolderData", with no exid or
        // task id.
        return this.getClass().getSimpleName();
    }

}
