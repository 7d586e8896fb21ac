package de.dorrevia.infrastructure.context;

/**
 * Holds the ini section and parameter names that configuration lookups share. The private
 * constructor keeps the class from being instantiated. Sub-section names are built as
 * MOMS_INI_SECTION_NAME plus "|" plus a suffix, giving "M/OMS|MomsApi" for the api section.
 * Renaming the base section therefore renames every sub-section too. DB_DATASOURCE_JNDI_NAME_ENTRY
 * and INI_PARAMETER_DATASOURCE_JNDI_NAME hold the same value "DatasourceJndiName", so both address
 * one entry.
 */
public class ContextConstants {
    /**
     * the ini section name which contains moms specific ini entries (moms ini parameters)
     */
    public static final String MOMS_INI_SECTION_NAME = "M/OMS";
    /**
     * the ini section name which contains additional jndi properties
     */
    public static final String ADDITIONAL_JNDI_PROPERTIES_SECTION_NAME = "JndiProperties";
    /**
     * the name of the moms.ini parameter which defines the root collect folder
     */
    public static final String INI_PARAMETER_COLLECT_ROOT_FOLDER_NAME = "collectRootFolder";
    /**
     * the name of the moms.ini parameter which defines the temp collect root folder
     */
    public static final String INI_PARAMETER_TEMP_COLLECT_ROOT_FOLDER_NAME = "tempCollectRootFolder";

    /**
     * entry for the jndi name of a xa-datasource
     */
    public static final String DB_DATASOURCE_JNDI_NAME_ENTRY = "DatasourceJndiName";


    /**
     * entry for the jndi name of a no-xa-datasource
     */
    public static final String DB_DATASOURCE_JNDI_NAME_ENTRY_NO_XA = "NoXaDatasourceJndiName";

    /**
     * entry for the name of a datasource
     */
    public static final String DB_DATASOURCE_NAME_ENTRY = "DatasourceName";

    /**
     * entry for the name of the muser datasource
     */
    public static final String DB_MUSER_DATASOURCE_NAME_ENTRY = "MuserDatasourceName";
    /**
     * the jndi name of the M/USER datasource
     */
    public static final String INI_PARAMETER_MUSER_DATASOURCE_JNDI_NAME = "MuserDatasourceJndiName";


    /**
     * the muser database type
     */
    public static final String INI_PARAMETER_MUSER_DATABASE_TYPE = "MuserDatabaseType";

    /**
     * the (case sensitive) name of the schema used by the muser
     */
    public static final String INI_PARAMETER_MUSER_SCHEMA_NAME = "MuserSchemaName";

    /**
     * the jndi names of the muser datasources
     */
    public static final String JNDI_MUSER_DS = "MUserDS";

    /**
     * the jndi name of the moms datasource
     */
    public static final String JNDI_MOMS_DS = "MomsDS";

    /**
     * the ini parameter specifying if a M/OMS installation uses the cluster mode.
     */
    public static final String INI_PARAMETER_CLUSTER = "cluster";
    /**
     * the default url to resolve the properties moms.conf.xml
     */
    public static final String DEFAULT_MOMS_CONF_URL = "\\\\Configuration\\moms.conf.xml";
    /**
     * the name of the moms.ini parameter which defines the moms session bean name
     */
    public static final String INI_PARAMETER_MOMSSB_JNDI_NAME = "MomsSBJndiName";
    /**
     * the name of the moms.ini parameter which defines the schema name
     */
    public static final String INI_PARAMETER_SCHEMA_NAME = "DBSchema";
    /**
     * the name of the moms.ini parameter which defines the fetch count
     */
    public static final String INI_PARAMETER_PREFETCH_COUNT = "prefetchCount";
    /**
     * the name of the moms.ini parameter which defines the commit threshold
     */
    public static final String INI_PARAMETER_COMMIT_COUNT = "CommitCount";
    /**
     * the name of the moms.ini parameter which defines the path to the collect folder
     */
    public static final String INI_PARAMETER_COLLECT_PATH = "CollectPath";
    /**
     * the name of the moms.ini parameter of the [LOGGING] section which defines the path to the work log files
     */
    public static final String INI_PARAMETER_WORK = "work";
    /**
     * the name of the moms.ini parameter which defines the database logical name
     */
    public static final String INI_PARAMETER_DATABASE = "Database";
    /**
     * the name of the moms.ini parameter which defines the database name
     */
    public static final String INI_PARAMETER_DB_NAME = "DBName";
    /**
     * the name of the moms.ini parameter of the [LOGGING] section which defines the path to the error log file
     */
    public static final String INI_PARAMETER_ERROR = "error";
    /**
     * the name of the moms.ini parameter of the [LOGGING] section which defines the path to the work log files for moms stack traces
     */
    public static final String INI_PARAMETER_MSTACK_LOG = "mstack_log";
    /**
     * the name of the moms.ini parameter of the [LOGGING] section which defines the path to the log file
     */
    public static final String INI_PARAMETER_LOG = "log";
    /**
     * the name of the moms.ini parameter of the [LOGGING] section which defines the path to the work log files for traces
     */
    public static final String INI_PARAMETER_MSTACK_TRACE = "mstack_trace";
    /**
     * the name of the moms.ini parameter of the [LOGGING] section which defines the path to the log trace files
     */
    public static final String INI_PARAMETER_TRACE = "trace";
    /**
     * the name of the ini parameter which specifies the j2ee server used for the M/OMS installation.
     */
    public static final String INI_PARAMETER_J2EE_SERVER = "J2EEServer";

    /**
     * the name of the ini parameter which specifies the jndi name of the datasource used by the M/OMS installation
     * for the M/OMS datamodel.
     */
    public static final String INI_PARAMETER_DATASOURCE_JNDI_NAME = "DatasourceJndiName";

    /**
     * the name of the ini parameter which specifies specialized login provider used by the M/OMS installation
     * for the login. If not specified the default login provider ist being used
     */
    public static final String INI_PARAMETER_LOGIN_PROVIDER = "LoginProvider";
    /**
     * the name of the ini parameter which specifies if schema updates should be executed
     * when the application starts.
     */
    public static final String INI_PARAMETER_PERFORM_SCHEMA_UPDATE = "performSchemaUpdate";
    /**
     * the ini section name which contains configurations for the moms api
     */
    public static final String MOMS_INI_SECTION_NAME_API = MOMS_INI_SECTION_NAME + "|MomsApi";
    /**
     * the ini section name which contains configurations for the moms api service
     */
    public static final String MOMS_INI_SECTION_NAME_API_SERVICE = MOMS_INI_SECTION_NAME + "|MomsApiService";
    /**
     * parameter name for the technicaluser login id in moms.ini
     */
    public static final String TECHNICAL_USER_LOGIN_ID = "technicaluser.loginId";
    /**
     * parameter name for the technicaluser login password in moms.ini
     */
    public static final String TECHNICAL_USER_PASSWORD = "technicaluser.password";

    /**
     * the ini section name which contains configurations for service clients
     */
    public static final String SERIVCE_CLIENTS_INI_SECTION_NAME = MOMS_INI_SECTION_NAME + "|ServiceClients";
    
    /**
     * the default client request filter
     */
    public static final String CLIENT_REQUEST_FILTER = "ClientRequestFilter";
    /**
     * the ini section name which contains configurations for the cockpit
     */
    public static final String MOMS_INI_SECTION_NAME_COCKPIT = MOMS_INI_SECTION_NAME + "|Cockpit";

    /**
     * the ini section name which contains configurations for the data storage
     */
    public static final String MOMS_INI_SECTION_NAME_DATA_STORAGE = MOMS_INI_SECTION_NAME + "|DataStorage";
    
    /**
     * Post processor document origin attribute key
     */
    public static final String  MOMS_POSTPROC_DOCUMENT_ORIG_ATTR = "OMS_DOCUMENT_ORIGIN";

    /**
     * Supported JEE server types.
     *
     */
    public enum JeeServerType {
    	
    	/**
    	 * Wildfly Jboss JEE Server
    	 */
    	Wildfly;

    }
    
    /**
     * System name which creates the document.
     *
     */
    public enum MOMS_POSTPROC_DOCUMENT_ORIG {
    	
    	/**
    	 * M/TEXT
    	 */
    	MTEXT("M/TEXT"), 
    	
    	/**
    	 * M/OMS-API
    	 */
    	API("M/OMS-API"),
    	
    	/**
    	 * InputX
    	 */
    	INPUT_X("InputX");
    	    	
    	/**
    	 * Display label returned by toString, separate from the constant name: MTEXT holds
    	 * "M/TEXT".
    	 */
    	private String name;

    	/**
    	 * Every constant must pass a label, and toString returns it unchanged.
    	 */
    	private MOMS_POSTPROC_DOCUMENT_ORIG(String name) {
    		this.name = name;
    	}
 
		/**
		 * With this override, toString and name() differ: API.toString() gives "M/OMS-API" while
		 * name() stays "API". Enum valueOf accepts only the name, so a stored label cannot be
		 * turned back into a constant with valueOf.
		 */
		@Override
		public String toString() {
			return name;
		}

    }

    /**
     * constructor for this constants class
     */
    private ContextConstants() {
    }

    /**
     * Returns an enumeration field, which is specified by the parameter input
     *
     * @param input The name of the enumeration field, which should be returned
     * @return The corresponding enumeration field
     * @throws IllegalArgumentException If the input does not correspond to an enumeration field, then an exception will be thrown
     */
    public static JeeServerType valueOfJeeServerType(String input) throws IllegalArgumentException {
        // Matching ignores case, so "wildfly" and "WILDFLY" both give Wildfly. For a null input
        // equalsIgnoreCase returns false, which ends in the exception. Only Wildfly is checked
        // here, so any new JeeServerType constant must also be added to this method.
        if (JeeServerType.Wildfly.toString().equalsIgnoreCase(input)) {
            return JeeServerType.Wildfly;
        }
        // Reached for every unmatched input, including null, which shows as 'null' in the message.
        throw new IllegalArgumentException("Value '" + input + "' is not a enum type field of JeeServerType.");
    }
}
