package de.dorrevia.mtext.api;

import java.util.Date;

/** Factory to create Configurations and result objects for the different
 * operations of the API.
 */
public interface ConfigurationFactory {
    /** Key for the password required to open a document. */
    public static final String DOCUMENT_PASSWORD = "DocumentPassword";
    
    /** 
     * Flag that defines whether the lock on a document is held when the session ends.
     * @see #DOCUMENT_IGNORE_LOCK
     */
    public static final String DOCUMENT_HOLDLOCK = "holdLockOnSessionEnd";
    
    /** Flag to ignore the lock of a document.
     * @see #DOCUMENT_HOLDLOCK 
     */
    public static final String DOCUMENT_IGNORE_LOCK = "ignoreLock";

    public static final String DOCUMENT_PURGE_OFFLINE = "purgeOffline";

    /**
     * Key whose value selects the import format. The IMPORT_MIME_* constants below match the types
     * listed for ChangeableDocumentContent.importContent.
     */
    public static final String IMPORT_MIME = "mime";

    /**
     * HTML content is translated into character lines and formatting instructions on import.
     */
    public static final String IMPORT_MIME_MTEXT_HTML = "application/html";

    public static final String IMPORT_MIME_MTEXT_XML = "application/xml";

    /**
     * Compressed form of the format named by IMPORT_MIME_MTEXT_XML.
     */
    public static final String IMPORT_MIME_MTEXT_MTXZ = "application/mtxz";

    /**
     * Same string as IMPORT_MIME_MTEXT_MTXZ, so an exported stream can be passed back to
     * importContent with that type.
     */
    public static final String EXPORT_MIME_MTEXT_MTXZ = "application/mtxz";

    /**
     * Like fieldMapping below, this sets up further import behaviour read by importContent.
     */
    public static final String IMPORT_FIELD_VALUES = "fieldValues";

    public static final String IMPORT_FIELD_MAPPING = "fieldMapping";

    /**
     * Sets the name of the document that importContent fills.
     */
    public static final String IMPORT_DOCUMENT_NAME = "documentName";

    public static final String DOCUMENT_TRANSFER_CONTENT = "transferContent";

    public static final String DOCUMENT_OVERWRITE_LAST_VERSION = "overwriteLastVersion";

    public static final String EDITOR_EXECUTE_PROCEDURE_NAME = "executeProcedureName";

    public static final String EDITOR_EXECUTE_PROCEDURE_PARAMETERS = "executeProcedureParameters";

    public static final String PREVIEW_EXECUTE_PROCEDURE_NAME = "previewExecuteProcedureName";

    public static final String PREVIEW_EXECUTE_PROCEDURE_PARAMETERS = "previewExecuteProcedureParameters";

    public static final String EDITOR_LOCATE_POSITION = "locatePosition";

    public static final String EDITOR_LOCATE_EMPTY_LINE = "emptyLine";

    public static final String EDITOR_LOCATE_INSERTION_POINT = "insertionPoint";

    public static final String EDITOR_LOCATE_BOOKMARK = "bookmark";

    public static final String EDITOR_LOCATE_MODEL = "model";

    public static final String EDITOR_LOCATE_BOOKMARK_INDEX = "bookmarkIndex";

    public static final String EDITOR_LOCATE_BOOKMARK_NAME = "bookmarkName";

    public static final String EDITOR_LOCATE_MODEL_INDEX = "locateModelIndex";

    public static final String EDITOR_LOCATE_MODEL_NAME = "locateModelName";

    public static final String EDITOR_LOCATE_MODEL_SELECTION = "locateModelSelection";

    /**
     * These three values are mixed-case strings, unlike the camel-case key names around them.
     * String.equals will not match a lower-case spelling.
     */
    public static final String EDITOR_LOCATE_MODEL_SELECT = "Select";

    public static final String EDITOR_LOCATE_MODEL_BEFORE = "Before";

    public static final String EDITOR_LOCATE_MODEL_AFTER = "After";

    public static final String EDITOR_MODEL_SEARCH_TREE_ROOT = "modelSearchTreeRoot";

    public static final String EDITOR_MODEL_SEARCH_TREE_SELECTION = "modelSearchTreeSelection";

    public static final String EDITOR_CONFIRM_SAVE_CHANGES = "confirmSaveChanges";

    public static final String EDITOR_SAVE_DOCUMENT_DIRECTLY = "saveDocumentDirectly";

    public static final String EDITOR_WAIT_FOR_EDITOR_CLOSING = "waitForEditorClosing";

    public static final String EXPORT_STYLESHEET = "stylesheet";

    public static final String EXPORT_DESTINATION_NAME = "destinationName";

    public static final String EXPORT_DOCUMENT_STRUCTURE = "exportDocumentStructure";

    public static final String EXPORT_REQUESTED_PAGE = "requestedPage";

    public static final String PRINT_MFD_DESTINATION = "mfdDestination";

    public static final String PRINT_FORMATTER_DESTINATION = "formatterDestination";

    public static final String PRINT_ADDITIONAL_DESTINATIONS = "additionalDestinations";

    public static final String PRINT_FIXED_DATE = "fixedDate";

    public static final String PRINT_REGRESSION_TEST = "regressionTest";

    public static final String EXPORT_EDITOR_MODE = "editorMode";

    public static final String EXPLAIN_CONTINUE_AFTER_ABORT = "continueAfterAbort";

    public static final String EXPLAIN_MODEL_LINES = "explainModelLines";

    public static final String EXPLAIN_EDIT_AFTER_EXPLAIN = "editAfterExplain";

    public static final String EDITOR_CONTAINER = "container";

    public static final String APPLET_CLOSE_DOCUMENT = "closeDocument";

    public static final String APPLET_LOGIN_ID = "loginId";

    public static final String APPLET_LOGIN_PASSWORD = "loginPwd";

    public static final String APPLET_SANDBOX_MODE = "sandboxMode";

    public static final String APPLET_REQUIRED_CS = "requiredCS";

    public static final String APPLET_REQUIRED_LOCAL_MODEL_CACHE = "requiredLocalModelCache";

    public static final String APPLET_REQUIRED_PRINTER_DEF = "requiredPrinterDefinition";

    public static final String APPLET_REQUIRED_INI_CONFIG = "requiredINIConfiguration";

    public static final String APPLET_REQUIRED_COMPONENTS = "requiredComponents";

    public static final String APPLET_DOCUMENT_RELOAD_REQUEST = "documentReloadRequest";

    public static final String RESOLVE_RECURSIVE = "recursive";

    public static final String RESOLVE_MODEL_LINES = "resolveModelLines";

    public static final String PRINT_ERROR_MODEL_NAME = "errorModelName";

    public static final String PRINT_ALL = "printAll";

    /** Values for {@link #PRINT_ALL}. */
    public static final Integer PRINT_ALL_DEFAULT = 0;

    /**
     * The PRINT_ALL values are Integer objects. Compare a value read back from a Configuration
     * with equals, since == compares references.
     */
    public static final Integer PRINT_ALL_ALWAYS = 1;

    public static final Integer PRINT_ALL_NEVER = 2;

    public static final String JOB_EXECUTION_STRATEGY = "executionStrategy";

    public static final String VARIABLE_90_PRINT = "variable90Print";

    public static final String PRINT_OFFLINE = "printOffline";

    public static final String PRINT_JOB_PART = "printJobPart";

    /**
     * LATEST_RESOURCE_TIMESTAMP is one value for this key. It is fixed once, when the interface is
     * initialized, so it does not advance in a long-running process.
     */
    public static final String RESOURCE_TIMESTAMP = "resourceTimestamp";

    /** Value for {@link #RESOURCE_TIMESTAMP}, set when this interface is initialized. */
    public static final Date LATEST_RESOURCE_TIMESTAMP = new Date();

    public static final String DOCUMENT_VERSION = "documentVersion";

    public static final String VARIABLE_90_EXPLAIN = "variable90Explain";

    public static final String LOCAL_PRINTER_NAME = "localPrinterName";

    public static final String LOCAL_MFD_PRINT_SUCCESS_STATE = "localMfdPrintSuccessState";

    public static final String LOCAL_MFD_PRINT_ERROR_STATE = "localMfdPrintErrorState";
    
    /** Prefix for keys of application data passed with a configuration. */
    public static final String APPLICATION_DATA_PREFIX = "appData";
    
    /** Key for the data providers of a document. */
    public static final String DOCUMENT_DATA_PROVIDERS = "documentDataProviders";

    /** Defines a type to be assigned to the document when it is being saved. */
    public static final String DOCUMENT_TYPE = "documentType";

    /**
     * Flag whether data binding is executed as delta.
     */
    public static final String DATABINDING_IS_DELTA = "isDelta";

    /** 
     * creates a new Configuration for printing a document
     */
    public Configuration newPrintConfiguration();
    
    /** 
     * creates a new Configuration for creating a text document
     */
    public Configuration newCreateTextDocumentConfiguration();
    
    /** 
     * creates a new Configuration for opening a text document
     */
    public Configuration newOpenTextDocumentConfiguration();
    
    /** 
     * creates a new Configuration for copying a text document
     */
    public Configuration newCopyTextDocumentConfiguration();

    /** 
     * creates a new Configuration for renaming a text document
     */
    public Configuration newRenameTextDocumentConfiguration();

    /** 
     * creates a new Configuration for deleting a text document
     */
    public Configuration newDeleteTextDocumentConfiguration();
    
    /** 
     * creates a new Configuration for opening a model document 
     */
    public Configuration newOpenModelDocumentConfiguration();
    
    /** 
     * creates a new Configuration for processing a job
     */
    public Configuration newJobConfiguration();
    
    /** 
     * creates a new Configuration for exporting a document
     */
    public Configuration newExportDocumentConfiguration();
    
    /** 
     * creates a new Configuration for importing a document
     */
    public Configuration newImportDocumentConfiguration();

    /**
     * creates a new Configuration for resolving a document
     */
    public Configuration newResolveConfiguration();

    /**
	 * creates a new Configuration for explaining local transportable documents
	 */
    public Configuration newExplainTransportableDocumentConfiguration();
    
    /**
     * creates a new Configuration for editing local transportable documents
     */
    public Configuration newEditTransportableDocumentConfiguration();
    
    /**
     * creates a new Configuration for preview local transportable documents
     */
    public Configuration newShowTransportableDocumentPreviewConfiguration();
    
    /**
     * creates a new Configuration for print local transportable documents
     */
    public Configuration newPrintLocalTransportableDocumentConfiguration();

    /**
     * creates a new Configuration for executing local transportable documents model lines
     */
    public Configuration newExecuteDocumentModelsConfiguration();
    
    /**
     * creates a new PrintResult instance.
     */
    public PrintResult newPrintResult();

    /**
     * Creates a new ExportResult instance.
     */
    public ExportResult newExportResult();

    /**
     * Creates a new ValidationResult instance.
     */
    public ValidationResult newValidationResult();

    /**
     * Configuration for binding data in the run time layer
     * @return a new configuration used to bind data
     */
    public Configuration newExecuteDocumentDataBindingConfiguration();
}
