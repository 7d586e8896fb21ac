/*
 * Names the runtime parameters that a stack run supplies itself, split into stack-level names and
 * extension-level names, and records the Java type of each. The static initializer merges the two
 * name sets into one union set and fills a name-to-type map. It runs after both sets are built
 * because static initializers run in source order. Validation code can test a parameter name
 * against these sets to tell runtime parameters from general ones, and can look up the expected
 * value type. Lookups are case-sensitive string matches, so "STACK_NAME" is a runtime parameter
 * but "stack_name" is not.
 */
package de.dorrevia.moms.configuration.validator.stack;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Utility class that can be used for stack validation in order to distinguish between stack runtime parameters and general
 * parameters.
 */
public abstract class StackRuntimeParameterNames {
	/**
	 * StackName
	 */
    public static final String STACK_PARAMETER_STACKNAME = "STACK_NAME";
	/**
	 * StackRunId
	 */
    public static final String STACK_PARAMETER_STACK_RUN_ID = "STACK_RUN_ID";
	/**
	 * StackDescription
	 */
    public static final String STACK_PARAMETER_STACK_DESCRIPTION = "STACK_DESCRIPTION";
	/**
	 * DocumentCollectionNo
	 */
    public static final String STACK_PARAMETER_DOCUMENT_COLLECTION_NO = "DOCUMENT_COLLECTION_NO";
	/**
	 * DocumentCollectionNoCoa
	 */
    public static final String STACK_PARAMETER_DOCUMENT_COLLECTION_NO_COA = "DOCUMENT_COLLECTION_NO_COA";

    /**
     * Like the constants above, this name must also be listed in STACK_RUNTIME_PARAMETER_NAMES and
     * given a type in the static block. Otherwise it is missing from the union set and from the
     * type map.
     */
    public static final String STACK_PARAMETER_COLLECTION_DOCUMENT_COUNT = "COLLECTION_DOCUMENT_COUNT";

    /**
     * START_TIME is typed String in the map below, while START_TIME_DATE is typed Date.
     */
    public static final String STACK_PARAMETER_START_TIME = "START_TIME";
    public static final String STACK_PARAMETER_START_TIME_DATE = "START_TIME_DATE";

    public static final String STACK_PARAMETER_DOCUMENT_STACK_POS = "DOCUMENT_STACK_POSITION";

    public static final String STACK_PARAMETER_DOCUMENT_P_STACK_STARTER_POS = "DOCUMENT_P_STACK_STARTER_POSITION";

    public static final String STACK_PARAMETER_DOCUMENT_P_STACK_POS = "DOCUMENT_P_STACK_POSITION";

    public static final String STACK_PARAMETER_DOCUMENT_COLLECTION_POS = "DOCUMENT_COLLECTION_POSITION";

    public static final String STACK_PARAMETER_DOCUMENT_TOTAL_SHEETCOUNT = "DOCUMENT_TOTAL_SHEETCOUNT";

    public static final String STACK_PARAMETER_DOCUMENT_TOTAL_SHEETCOUNT_2 = "DOCUMENT_TOTAL_SHEETCOUNT_2";

    public static final String STACK_PARAMETER_COLLECT_FOLDER_NAME = "COLLECT_FOLDER_NAME";
    public static final String STACK_PARAMETER_TEMP_COLLECT_FOLDER_NAME = "TEMP_COLLECT_FOLDER_NAME"; 
    
    public static final String STACK_PARAMETER_CLUSTER_NODE_COUNT = "CLUSTER_NODE_COUNT";

    /**
     * Holds the 17 stack-level names declared above. A HashSet gives constant-time contains checks
     * and would silently drop a repeated name.
     */
    public static final Set<String> STACK_RUNTIME_PARAMETER_NAMES = new HashSet<String>(Arrays.asList(
    		STACK_PARAMETER_STACKNAME,
    		STACK_PARAMETER_STACK_RUN_ID,
    		
    		STACK_PARAMETER_STACK_DESCRIPTION,
    		
    		STACK_PARAMETER_DOCUMENT_COLLECTION_NO,
    		STACK_PARAMETER_DOCUMENT_COLLECTION_NO_COA,
    		STACK_PARAMETER_COLLECTION_DOCUMENT_COUNT,
    		
    		STACK_PARAMETER_START_TIME,
    		STACK_PARAMETER_START_TIME_DATE,
    		
    		STACK_PARAMETER_DOCUMENT_STACK_POS,
    		
    		STACK_PARAMETER_DOCUMENT_P_STACK_STARTER_POS,
    		
    		STACK_PARAMETER_DOCUMENT_P_STACK_POS,
    		
    		STACK_PARAMETER_DOCUMENT_COLLECTION_POS,
    		
    		STACK_PARAMETER_DOCUMENT_TOTAL_SHEETCOUNT,
    		
    		STACK_PARAMETER_DOCUMENT_TOTAL_SHEETCOUNT_2,
    		
    		STACK_PARAMETER_COLLECT_FOLDER_NAME,
    		STACK_PARAMETER_TEMP_COLLECT_FOLDER_NAME,

    		STACK_PARAMETER_CLUSTER_NODE_COUNT
    ));
    
    /**
     * Extension-level names are written as literals here and again as keys in the static block, so
     * a renamed entry must change in both places to keep its type lookup working.
     */
    public static final Set<String> EXTENSION_RUNTIME_PARAMETER_NAMES = new HashSet<String>(Arrays.asList(
    		"currentCollectFilePathAndName",
    		"ArchiveDate",
    		"RuntimeFilenameD3",
    		"RuntimeFilenameSaperion",
    		"ArchiveFileName",
    		"RuntimeDate",
    		"CurrentDocCollectionNr",
    		"RuntimeFilenameAttr",
    		"RuntimeFilenameCsv",
    		"RuntimeFilenameXml",
    		"RuntimeFilenamePersistenter",
    		"MdoJobId",
    		"AccountingNumbers",
    		"DateOfDispatch",
    		"PiecesOfEvidence"
    ));
    
    /**
     * Union of both sets, holding 32 names because no name occurs in both. It is filled only by
     * the static block below.
     */
    public static final Set<String> STACK_AND_EXTENSION_RUNTIME_PARAMETER_NAMES = new HashSet<String>();
    /**
     * Maps each of the 32 names in the union set to its value type. get returns null for a name
     * that is not a runtime parameter.
     */
    public static final Map<String, Class<?>> STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES = new HashMap<String, Class<?>>();
    static {
    	// Both source sets must already be initialized at this point; moving this block above
    	// their declarations would make these calls fail with a NullPointerException during class
    	// loading.
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_NAMES.addAll(STACK_RUNTIME_PARAMETER_NAMES);
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_NAMES.addAll(EXTENSION_RUNTIME_PARAMETER_NAMES);
    	
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put(STACK_PARAMETER_STACKNAME, String.class);
    	// The run id is the only entry typed Long; the other numeric entries are Integer.
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put(STACK_PARAMETER_STACK_RUN_ID, Long.class);
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put(STACK_PARAMETER_STACK_DESCRIPTION, String.class);
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put(STACK_PARAMETER_DOCUMENT_COLLECTION_NO, Integer.class);
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put(STACK_PARAMETER_DOCUMENT_COLLECTION_NO_COA, Integer.class);
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put(STACK_PARAMETER_COLLECTION_DOCUMENT_COUNT, Integer.class);
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put(STACK_PARAMETER_START_TIME, String.class);
    	// START_TIME_DATE and DateOfDispatch are the only entries typed Date.
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put(STACK_PARAMETER_START_TIME_DATE, Date.class);
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put(STACK_PARAMETER_DOCUMENT_STACK_POS, Integer.class);
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put(STACK_PARAMETER_DOCUMENT_P_STACK_STARTER_POS, Integer.class);
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put(STACK_PARAMETER_DOCUMENT_P_STACK_POS, Integer.class);
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put(STACK_PARAMETER_DOCUMENT_COLLECTION_POS, Integer.class);
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put(STACK_PARAMETER_DOCUMENT_TOTAL_SHEETCOUNT, Integer.class);
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put(STACK_PARAMETER_DOCUMENT_TOTAL_SHEETCOUNT_2, Integer.class);
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put(STACK_PARAMETER_COLLECT_FOLDER_NAME, String.class);
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put(STACK_PARAMETER_TEMP_COLLECT_FOLDER_NAME, String.class);
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put(STACK_PARAMETER_CLUSTER_NODE_COUNT, Integer.class);

    	// The extension names follow, keyed by the same literals as
    	// EXTENSION_RUNTIME_PARAMETER_NAMES. CurrentDocCollectionNr and MdoJobId are Integer,
    	// DateOfDispatch is Date, and all others are String.
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put("currentCollectFilePathAndName", String.class);
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put("ArchiveDate", String.class);
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put("RuntimeFilenameD3", String.class);
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put("RuntimeFilenameSaperion", String.class);
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put("ArchiveFileName", String.class);
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put("RuntimeDate", String.class);
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put("CurrentDocCollectionNr", Integer.class);
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put("RuntimeFilenameAttr", String.class);
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put("RuntimeFilenameCsv", String.class);
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put("RuntimeFilenameXml", String.class);
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put("RuntimeFilenamePersistenter", String.class);
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put("MdoJobId", Integer.class);
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put("AccountingNumbers", String.class);
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put("DateOfDispatch", Date.class);
    	STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.put("PiecesOfEvidence", String.class);
    }
    

}
