package de.dorrevia.mtext.clientserver;

/**
 * Defines task result error codes that are additional to
 * TaskErrorCode's values. The task result error codes
 * are task (operation) specific whereas other codes which are not 
 * part of this constants set are not task (operation) specific.
 */
public class TaskResultErrorCode
{
    // No error occurred.
    public static final int ERROR_NOERROR = 0;

    ////////////////////////////////////////////////////////////////
    // User error codes.
    ////////////////////////////////////////////////////////////////

    // Unspecified error code for invalid user signon.
    public static final int ERROR_INVALIDSIGNON = 999; 
    // User specified an invalid folder name.
    public static final int ERROR_INVALIDFOLDERNAME = 1001;
    // User specified an invalid document name.
    public static final int ERROR_INVALIDDOCUMENTNAME = 1002;
    // User specified a non-existing document name or id.
    public static final int ERROR_NOSUCHDOCUMENT = 1003;
    // User tried to set a lock which is issued by another user.
    public static final int ERROR_SETLOCK = 1004;
    // User tried to unlock a document which is locked by another user.
    public static final int ERROR_UNLOCK = 1005;
    // Document is not locked.
    public static final int ERROR_LOCKMISSING = 1006;
    // User specified a non-existing folder.
    public static final int ERROR_NOSUCHFOLDER = 1007;
    // User tried to delete a non-empty folder.
    public static final int ERROR_FOLDERNOTEMPTY = 1008;
    // User tried to add an already existing folder.
    public static final int ERROR_FOLDEREXISTS = 1009;
    // Access to the requested document or folder is denied.
    public static final int ERROR_ACCESSDENIED = 1010;
    // Document already exists.
    public static final int ERROR_DOCUMENTEXISTS = 1011;
    // No such content.
    public static final int ERROR_NOSUCHCONTENT = 1012;
    // Document is locked
    public static final int ERROR_DOCUMENTLOCKED = 1013;
    // Document is signed (non editable).
    public static final int ERROR_DOCUMENTSIGNED = 1014;
    // Document formatting error.
    public static final int ERROR_FORMATTINGERROR = 1015;
    // Invalid package content.
    public static final int ERROR_INVALIDPACKAGECONTENT = 1016;
    // User tried to create duplicate package group.
    public static final int ERROR_DUPLICATEPACKAGEGROUP = 1017;
    // No such package group.
    public static final int ERROR_NOSUCHGROUP = 1018;
    // Task execution time exceeded.
    public static final int ERROR_EXECUTION_TIME_EXCEEDED = 1019;
    // Program execution failed.
    public static final int ERROR_PROGRAM_EXECUTION_FAILED = 1020;
    // User entry failed or canceled.
    public static final int ERROR_MUSER_FAILED = 1021;
    // Failed to verify remote server users.
    public static final int ERROR_REMOTE_SERVER_VERIFICATION_FAILED = 1022;
    // Notification broadcasting failed.
    public static final int ERROR_NOTIFICATION_BROADCAST = 1023;
    // User not found.
    public static final int ERROR_USER_NOT_FOUND = 1024;
    // Folder rename failed.
    public static final int ERROR_FOLDERRENAME = 1025;
    // User store failed.
    public static final int ERROR_USER_STORE_FAILED = 1026;
    // Duplicate user id in user store process.
    public static final int ERROR_USER_DUPLICATE_ID = 1027;
    // Invalid parameter value in user store process.
    public static final int ERROR_USER_INVALIDVALUE = 1028;
    // Invalid parameter in user store process.
    public static final int ERROR_USER_INVALIDPARAM = 1029;
    // Data provisioning failed.
    public static final int ERROR_DATA_PROVISIONING_FAILED = 1030;

    /**
     * Highest user error code; 999 and 1001 to 1031 are taken without gaps.
     */
    public static final int ERROR_VERIFY_USER_FAILED = 1031;


    //-----------------------------------------------------
    // MTEXTditor error codes.
    //-----------------------------------------------------

    // MTEXTditor error code: Configuration error in GUI that prevented MTEXTditor to run.
    public static final int ERROR_GUICONFIGEXCEPTION = 2000;
    /**
     * Preview counterpart of ERROR_GUICONFIGEXCEPTION; the preview codes use 2007 to 2009, so each
     * one sits next to its base code but is numbered apart from it.
     */
    public static final int ERROR_PREVIEWGUICONFIGEXCEPTION = 2007;
    // GUI error which is thrown inside MTEXTditor.
    public static final int ERROR_GUIEXECUTIONEXCEPTION = 2001;
    /**
     * Preview counterpart of ERROR_GUIEXECUTIONEXCEPTION.
     */
    public static final int ERROR_PREVIEWGUIEXECUTIONEXCEPTION = 2008;
    // Configuration error prevents MTEXTditor to run.
    public static final int ERROR_LOCALCONFIGERROR = 2002;
    /**
     * Preview counterpart of ERROR_LOCALCONFIGERROR; 2010 and 2011 below are also taken.
     */
    public static final int ERROR_PREVIEWLOCALCONFIGERROR = 2009;
    // Error in native method called by MTEXTditor.
    public static final int ERROR_NATIVEMTEXTERROR = 2003;
    // Input explain canceled.
    public static final int ERROR_EXPLAINCANCELED = 2004;
    // Input erplain error.
    public static final int ERROR_EXPLAINERROR = 2005;
    // Automated user data retrieval (associated with explain only) failed.
    public static final int ERROR_MUSERGETUSER = 2006;
    // Local print was canceled.
    public static final int ERROR_LOCALPRINTCANCELED = 2011;
    // Document unpacking has failed, e.g. due to already changed document base.
    public static final int ERROR_UNDOPACK = 2010;

    ///////////////////////////////////////////////////
    // Operation permission error codes.
    //
    public static final int ERROR_PERMISSION_DENIED = 3072;
    /**
     * The specific permission denials use 3073 to 3081, next to the general denial 3072.
     */
    public static final int ERROR_PERMISSION_READ_DENIED = 3073;
    public static final int ERROR_PERMISSION_WRITE_DENIED = 3074;
    public static final int ERROR_PERMISSION_CREATE_DENIED = 3075;
    public static final int ERROR_PERMISSION_REMOVE_DENIED = 3076;
    public static final int ERROR_PERMISSION_PRINT_DENIED = 3077;
    public static final int ERROR_PERMISSION_CREATEFLDR_DENIED = 3078;
    public static final int ERROR_PERMISSION_REMOVEFLDR_DENIED = 3079;
    public static final int ERROR_PERMISSION_LIST_DENIED = 3080;
    /**
     * Denial for writing a system document, the last code in the permission range.
     */
    public static final int ERROR_PERMISSION_WRITE_SYSTEM_DOCUMENT = 3081;

    
    ////////////////////////////////////////////////////////////////
    // Admin related error codes.
    ////////////////////////////////////////////////////////////////

    // Storage error, usually database connection error.
    public static final int ERROR_STORAGEEXCEPTION = 5000;
    // Unsupported encoding.
    public static final int ERROR_UNSUPPORTEDENCODING = 5001;
    // Fatal error, e.g. task result creation missing.
    public static final int ERROR_FATALERROR = 5002;
    // Failed to create and/or start task.
    public static final int ERROR_TASKFAILURE = 5003;
    // MTEXTruntime initialization failed.
    public static final int ERROR_MTEXTRUNTIMEINIT = 5004;
    // MTEXTruntime login failed.
    public static final int ERROR_MTEXTRUNTIMELOGIN = 5005;
    // MTEXTruntime error returned by user program or system.
    public static final int ERROR_MTEXTRUNTIMEERROR = 5006;
    // Error connecting to database.
    public static final int ERROR_DATABASECONNECTION = 5007;
    // MTEXTruntime server not available.
    public static final int ERROR_MTEXTNOTAVAILABLE = 5008;
    // Error in process of reading a printout list.
    public static final int ERROR_READPRINTLST = 5009;
    // Server is in "pause" state.
    public static final int ERROR_SERVERPAUSED = 5010;
    // Job is rolled back because a terminal error occurred.
    public static final int ERROR_JOBROLLBACK = 5011;
    // IO failure in context of local client.
    public static final int ERROR_LOCAL_IO_FAILURE = 5012;
    // Export format not supported by local MtextRuntime.
    public static final int ERROR_EXPORT_FORMAT_NOT_SUPPORTED = 5013;
    // Export of documents failed.
    public static final int ERROR_EXPORT_FAILED = 5014;

    /** Document has been changed while executed. */
    public static final int ERROR_DOCUMENT_CHANGED = 5015;

    /**
     * Like every code except the three checked in isFatalError, this one does not pause the
     * Jobber.
     */
    public static final int ERROR_STARTING_ERASER = 5016;

    ////////////////////////////////////////////////////////////////
    // BatchMTEXT error codes.
    ////////////////////////////////////////////////////////////////

    public static final int ERROR_OMS_CLIENT_FACTORY = 6000;
    /**
     * No code in the 6000 range counts as fatal in isFatalError.
     */
    public static final int ERROR_OMS_AUTHENTICATION = 6001;
    public static final int ERROR_OMS_CLIENT_RUNTIME = 6002;
    public static final int ERROR_OMS_PARAMETER_VALUE_NOT_CHANGEABLE = 6003;
    public static final int ERROR_OMS_PARAMETER_ACCESS = 6004;
    public static final int ERROR_OMS_CLIENT = 6005;
    public static final int ERROR_OMS_UPDATE_MULTI_INPUTDOCS = 6006;
    public static final int ERROR_OMS_DOCUMENTS_ALREADY_PROCESSED = 6007;
    /**
     * These codes are plain ints used alongside TaskErrorCode values, so a reused number would
     * make two errors indistinguishable.
     */
    public static final int ERROR_OMS_DOCUMENT_NOT_EXISTS = 6008;

    // Returns true if the error code is fatal which means that this Jobber should be paused.
    public static boolean isFatalError(int errorCode)
    {
        // Only these three codes are fatal: runtime server not available, storage exception and
        // server paused. Related codes such as ERROR_DATABASECONNECTION and ERROR_JOBROLLBACK
        // return false. The qualified and unqualified names refer to the same constants.
        return    (errorCode == ERROR_MTEXTNOTAVAILABLE)
               || (errorCode == TaskResultErrorCode.ERROR_STORAGEEXCEPTION) 
               || (errorCode == TaskResultErrorCode.ERROR_SERVERPAUSED);
    }
};
