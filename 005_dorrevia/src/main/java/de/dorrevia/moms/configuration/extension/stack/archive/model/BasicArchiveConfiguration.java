package de.dorrevia.moms.configuration.extension.stack.archive.model;

import de.dorrevia.moms.configuration.extension.api.ResourceNames;
import de.dorrevia.moms.configuration.model.Node;
import de.dorrevia.moms.configuration.validator.stack.StackRuntimeParameterNames;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Parent class for configuration DOMs used by archive extension configurations.<br></p>
 */

public class BasicArchiveConfiguration extends Node implements Serializable{

	private static final long serialVersionUID = 1L;

	public static final String COMMON_ASPECT_CASTOR_MAPPING="/de/dorrevia/moms/castor/mappings/configuration-castor-mapping.xml";
	
	public static final String ELEMENT_NAME_BASIC_ARCHIVE_CONFIGURATION = "BasicArchiveConfiguration";

	// Datatypes that will be used for input and output formatting
	// The value will we used as a key in a hashmap
	// The list can be used for validation purposes
	private static List<String> ALL_DATATYPES_4_FORMATTING = java.util.Arrays.asList("date", "timestamp", "string", "character", "boolean", "byte", "short", "integer",
			"long", "float", "double", "numeric");
	
	/**
	 * Each DATATYPES_4_FORMATTING_* list groups names from ALL_DATATYPES_4_FORMATTING by kind of
	 * formatter. "long" sits in both the integer and the float group, so a lookup by type can
	 * match two groups. All these Arrays.asList lists are fixed-size, so add or remove throws
	 * UnsupportedOperationException.
	 */
	private static List<String> DATATYPES_4_FORMATTING_DATE = java.util.Arrays.asList("date", "timestamp");
	
	private static List<String> DATATYPES_4_FORMATTING_STRING = java.util.Arrays.asList("string", "character");
	
	private static List<String> DATATYPES_4_FORMATTING_BOOLEAN = java.util.Arrays.asList("boolean");
	
	private static List<String> DATATYPES_4_FORMATTING_INTEGER = java.util.Arrays.asList("byte","short", "integer", "long");
	
	private static List<String> DATATYPES_4_FORMATTING_FLOAT = java.util.Arrays.asList("long", "float", "double", "numeric");
	
	private static List<String> DATATYPES_4_FORMATTING_CURRENCY = java.util.Arrays.asList("currency");
	
	// Format string meaning that the time format from M/OMS is used
	public static final String DEFAULT_DATABASE_DATE_FORMAT = "time format from M/OMS";

	
	// Valid values for date formats of type date. These strings will be used as formatter pattern strings.
	// for input
	private static List<String> VALID_FORMAT_STRINGS_4_DATE_IN = java.util.Arrays.asList("dd.MM.yyyy HH:mm:ss", "dd.MM.yy HH:mm:ss", "yyyy.MM.dd HH:mm:ss", "yyyy. MMMMM. dd GGG hh:mm aaa",
			DEFAULT_DATABASE_DATE_FORMAT);
	
	// Valid values for date formats of type date for output
	private static List<String> VALID_FORMAT_STRINGS_4_DATE_OUT = java.util.Arrays.asList("dd.MM.yyyy HH:mm:ss", "dd.MM.yy HH:mm:ss", "yyyy.MM.dd HH:mm:ss",
			"dd.MM.yyyy", "dd.MM.yy", "yyyy.MM.dd", "ddMMyyyy");
	
	// Valid format strings for type string
	private static List<String> VALID_FORMAT_STRINGS_4_STRING_IN_OUT = java.util.Arrays.asList("lower", "upper", "capitalize", "remove_'.'", "remove_','");	

	// Valid format strings for type boolean
	private static List<String> VALID_FORMAT_STRINGS_4_BOOLEAN_IN = java.util.Arrays.asList("1/0", "Y/N", "J/N", "T/F", "W/F",
			"y/n", "j/n", "t/f", "w/f",
			"Yes/No", "Ja/Nein", "True/False", "Wahr/Falsch",
			"YES/NO", "JA/NEIN", "TRUE/FALSE", "WAHR/FALSCH",
			"yes/no", "ja/nein", "true/false", "wahr/falsch");
	/**
	 * This list has the same entries in the same order as VALID_FORMAT_STRINGS_4_BOOLEAN_IN.
	 * Change both together if input and output should accept the same pairs.
	 */
	private static List<String> VALID_FORMAT_STRINGS_4_BOOLEAN_OUT = java.util.Arrays.asList("1/0", "Y/N", "J/N", "T/F", "W/F",
			"y/n", "j/n", "t/f", "w/f",
			"Yes/No", "Ja/Nein", "True/False", "Wahr/Falsch",
			"YES/NO", "JA/NEIN", "TRUE/FALSE", "WAHR/FALSCH",
			"yes/no", "ja/nein", "true/false", "wahr/falsch");
	
	// Valid input format strings for type integer
	private static List<String> VALID_FORMAT_STRINGS_4_INTEGER_IN = java.util.Arrays.asList("binary", "hex", "octal", "decimal");
	
	// Default value for input format of datatype integer
	private static List<String> DEFAULT_FORMAT_STRING_4_INTEGER_IN = java.util.Arrays.asList("decimal");
	
	// Valid output format strings for type integer
	private static List<String> VALID_FORMAT_STRINGS_4_INTEGER_OUT = java.util.Arrays.asList("binary", "hex", "octal", "decimal");
	
	// Valid output format strings for type float
	private static List<String> VALID_FORMAT_STRINGS_4_FLOAT_OUT = java.util.Arrays.asList("#.#", "#.0#", "#.00", "#,###.#", "#,###.0#", "#,###.00", "000,000.00", "#,##0.00");

	private static List<String> VALID_FORMAT_STRINGS_4_CURRENCY = java.util.Arrays.asList("currency");
	
	// List of all valid datatypes as returned from 
	// method: getDataTypeForPredefinedRuntimeParameter
	// The list can be used for validation purposes
	private static List<String> ALL_VALID_DATATYPES = java.util.Arrays.asList("long", "timestamp", "integer", "character", "boolean", "float");

	// Keys to the previous lists to be used in hash maps
	public static final String KEY_ALL_DATATYPES_4_FORMATTING = "ALL_DATATYPES_4_FORMATTING";
	public static final String KEY_DATATYPES_4_FORMATTING_DATE = "DATATYPES_4_FORMATTING_DATE";
	public static final String KEY_DATATYPES_4_FORMATTING_STRING = "DATATYPES_4_FORMATTING_STRING";
	public static final String KEY_DATATYPES_4_FORMATTING_BOOLEAN = "DATATYPES_4_FORMATTING_BOOLEAN";
	public static final String KEY_DATATYPES_4_FORMATTING_INTEGER = "DATATYPES_4_FORMATTING_INTEGER";
	public static final String KEY_DATATYPES_4_FORMATTING_FLOAT = "DATATYPES_4_FORMATTING_FLOAT";
	public static final String KEY_DATATYPES_4_FORMATTING_CURRENCY = "DATATYPES_4_FORMATTING_CURRENCY";
	public static final String KEY_VALID_FORMAT_STRINGS_4_DATE_IN = "VALID_FORMAT_STRINGS_4_DATE_IN";
	public static final String KEY_VALID_FORMAT_STRINGS_4_DATE_OUT = "VALID_FORMAT_STRINGS_4_DATE_OUT";
	public static final String KEY_VALID_FORMAT_STRINGS_4_STRING_IN_OUT = "VALID_FORMAT_STRINGS_4_STRING_IN_OUT";	
	public static final String KEY_VALID_FORMAT_STRINGS_4_BOOLEAN_IN = "VALID_FORMAT_STRINGS_4_BOOLEAN_IN";
	public static final String KEY_VALID_FORMAT_STRINGS_4_BOOLEAN_OUT = "VALID_FORMAT_STRINGS_4_BOOLEAN_OUT";
	public static final String KEY_VALID_FORMAT_STRINGS_4_INTEGER_IN = "VALID_FORMAT_STRINGS_4_INTEGER_IN";
	public static final String KEY_DEFAULT_FORMAT_STRING_4_INTEGER_IN = "DEFAULT_FORMAT_STRING_4_INTEGER_IN";
	public static final String KEY_VALID_FORMAT_STRINGS_4_INTEGER_OUT = "VALID_FORMAT_STRINGS_4_INTEGER_OUT";	
	public static final String KEY_VALID_FORMAT_STRINGS_4_FLOAT_OUT = "VALID_FORMAT_STRINGS_4_FLOAT_OUT";	
	public static final String KEY_VALID_FORMAT_STRINGS_4_CURRENCY = "VALID_FORMAT_STRINGS_4_CURRENCY";
	public static final String KEY_ALL_VALID_DATATYPES = "ALL_VALID_DATATYPES";
	
	/**
	 * <p>Set a data type to each predefined runtime parameter</p>
	 * @param parameterName
	 * @return name of the data type or null if the parameter has no known type
	 */
	public static String getDataTypeForPredefinedRuntimeParameter(String parameterName){
		
		String dataType = null;		
		
		// The lookup matches the exact class, because equals on Class matches only that class. A
		// subclass such as java.sql.Timestamp in place of Date yields null, as does a name absent
		// from the map.
		Class<?> cls = StackRuntimeParameterNames.STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.get ( parameterName );
		if(cls != null){
			// The six names returned here are exactly the entries of ALL_VALID_DATATYPES, so a new
			// branch needs a matching entry there.
			if(cls.equals(Integer.class)){
				dataType = "integer";
			}else if(cls.equals(Long.class)){
				dataType = "long";
			}else if(cls.equals(Date.class)){
				dataType = "timestamp";
			}else if(cls.equals(String.class)){
				// String maps to "character", not "string", although both names appear in
				// DATATYPES_4_FORMATTING_STRING.
				dataType = "character";
			}else if(cls.equals(Boolean.class)){
				dataType = "boolean";
			}else if(cls.equals(Float.class)){
				dataType = "float";
			}	
		}// end of null check			
		
		return dataType;
		
	}// end of method
	
	
	
	/**
	 * The map is filled by an instance initializer of an anonymous HashMap subclass, which is why
	 * it declares its own serialVersionUID. Static fields initialize in text order, so the lists
	 * above must stay declared before this map; otherwise it would store nulls.
	 */
	public static final Map<String, List<String>> MAP_OF_DATATYPE_LIST = new HashMap<String, List<String>>(){private static final long serialVersionUID = 1L;{
        // The keys repeat the values of the KEY_ constants as literals instead of referring to
        // them, so a rename must change both places.
        put("ALL_DATATYPES_4_FORMATTING", ALL_DATATYPES_4_FORMATTING);
        put("DATATYPES_4_FORMATTING_DATE", DATATYPES_4_FORMATTING_DATE);
        put("DATATYPES_4_FORMATTING_STRING", DATATYPES_4_FORMATTING_STRING);
        put("DATATYPES_4_FORMATTING_BOOLEAN", DATATYPES_4_FORMATTING_BOOLEAN);
        put("DATATYPES_4_FORMATTING_INTEGER", DATATYPES_4_FORMATTING_INTEGER);
        put("DATATYPES_4_FORMATTING_FLOAT", DATATYPES_4_FORMATTING_FLOAT);
        put("DATATYPES_4_FORMATTING_CURRENCY", DATATYPES_4_FORMATTING_CURRENCY);
        put("VALID_FORMAT_STRINGS_4_DATE_IN", VALID_FORMAT_STRINGS_4_DATE_IN);
        put("VALID_FORMAT_STRINGS_4_DATE_OUT", VALID_FORMAT_STRINGS_4_DATE_OUT);
        put("VALID_FORMAT_STRINGS_4_STRING_IN_OUT", VALID_FORMAT_STRINGS_4_STRING_IN_OUT);
        put("VALID_FORMAT_STRINGS_4_BOOLEAN_IN", VALID_FORMAT_STRINGS_4_BOOLEAN_IN);
        put("VALID_FORMAT_STRINGS_4_BOOLEAN_OUT", VALID_FORMAT_STRINGS_4_BOOLEAN_OUT);
        put("VALID_FORMAT_STRINGS_4_INTEGER_IN", VALID_FORMAT_STRINGS_4_INTEGER_IN);	
        put("DEFAULT_FORMAT_STRING_4_INTEGER_IN", DEFAULT_FORMAT_STRING_4_INTEGER_IN);	
        put("VALID_FORMAT_STRINGS_4_INTEGER_OUT", VALID_FORMAT_STRINGS_4_INTEGER_OUT);	
        put("VALID_FORMAT_STRINGS_4_FLOAT_OUT", VALID_FORMAT_STRINGS_4_FLOAT_OUT);
        put("VALID_FORMAT_STRINGS_4_CURRENCY", VALID_FORMAT_STRINGS_4_CURRENCY);
        put("ALL_VALID_DATATYPES", ALL_VALID_DATATYPES);
	}};

	
	// Some character(s) used for new line
	public final static String LF = new String(new char[] { (char) 0x0A });
	/**
	 * These are the public counterparts of the private constants in D3ArchiveConfiguration.
	 * VALID_CRLF_ARRAY below holds their names, not these characters.
	 */
	public final static String CRLF = new String(new char[] { (char) 0x0D,(char) 0x0A });
	public final static String CR = new String(new char[] { (char) 0x0D });
	public final static String NEL = new String(new char[] { (char) 0x15 });

	// Name of runtime parameter for the archive date
	public static final String STACK_EXT_CTX_PARAM_NAME_ARCHIVE_DATE = "ArchiveDate";
	// Name of runtime parameter for the D3 filename
	public static final String STACK_EXT_CTX_PARAM_NAME_FILENAME_D3 = "RuntimeFilenameD3";
	// Name of runtime parameter for the Saperion filename
	public static final String STACK_EXT_CTX_PARAM_NAME_FILENAME_SAPERION = "RuntimeFilenameSaperion";	
	
	// List of valid values for predefined run time parameters
	public static List<String> VALID_VALUES_FOR_RUNTIME_PARAMETERS = java.util.Arrays.asList("ArchiveDate", "RuntimeFilenameD3", "RuntimeFilenameSaperion");


	// Possible types of new line (Carriage return: CR) (Line feed: LF)
	public final static List<String> VALID_CRLF_ARRAY = java.util.Arrays.asList("CRLF", "CR", "LF", "NEL");

	//Key of origin of parameter
	public static String KEY_OF_MOMS_PARAMETER = "M/OMS-Parameter";
	public static String KEY_OF_RUNTIME_PARAMETER = "Runtime-Parameter";
	public static String KEY_OF_CONST_PARAMETER = "Constant-Parameter";
	
	// List of valid values of keys
	public static List<String> VALID_KEYS_OF_PARAMETER_TYPES = java.util.Arrays.asList(KEY_OF_MOMS_PARAMETER, KEY_OF_RUNTIME_PARAMETER, KEY_OF_CONST_PARAMETER); 
	

	// List of allowed wildcards for attachment types
	public static final List<String> ATTACHMENT_TYPE_WILDCARD_ARRAY = java.util.Arrays.asList("*","", " ");

	
	// Date format pattern used for SQL statements
	public static String SQL_DATE_FORMAT_PATTERN  = "yyyy.MM.dd HH:mm:ss";
	
	// Locale used when a Date is formatted
	public static String SQL_DATE_INPUT_LOCALE = "DE_de";

	public static List<String> LIST_OF_RESOURCES = java.util.Arrays.asList(ResourceNames.RESOURCE_NAMES);
	
	// Name of resource
	private String nameOfResource;

	// Storage for configuration Aspects of extension with type basic
	private List<BasicAspect> listOfBasicAspects = new ArrayList<BasicAspect>();
	
	// Storage for configuration Aspects of extension with type basic default
	private List<BasicAspectDefault> listOfBasicAspectsDefault = new ArrayList<BasicAspectDefault>();;
	
	
	// Storage for configuration Aspects with common parameters
	private List<CommonAspect> listOfCommonAspects = new ArrayList<CommonAspect>();;

	
	/**
	 * Setter for List of BasicAspects
	 * @param _listOfBasicAspects
	 */
	public void setListOfBasicAspects (List<BasicAspect> _listOfBasicAspects)
	{
		// Setters store the given list itself and getters return the live list, so changes made on
		// either side show through to the other.
		this.listOfBasicAspects = _listOfBasicAspects;
	}// End setter

	/**
	 * Getter for List of Basic Aspects
	 * @return listOfBasicAspects
	 */
	public List<BasicAspect> getListOfBasicAspects()
	{
		return this.listOfBasicAspects;
	}// End getter


	/**
	 * Setter for List of Basic Aspect Default
	 * @param _listOfBasicAspectsDefault
	 */
	public void setListOfBasicAspectsDefault (List<BasicAspectDefault> _listOfBasicAspectsDefault)
	{
		this.listOfBasicAspectsDefault = _listOfBasicAspectsDefault;
	}// End setter

	/**
	 * Getter for List of Basic Aspect Default
	 * @return listOfBasicAspectsDefault
	 */
	public List<BasicAspectDefault> getListOfBasicAspectsDefault()
	{
		return this.listOfBasicAspectsDefault;
	}// End getter


	/**
	 * Setter for Name of Resource
	 * @param _nameOfResource
	 */
	public void setNameOfResource (String _nameOfResource)
	{
		this.nameOfResource = _nameOfResource;
	}// End setter

	/**
	 * Getter for nameOfResource
	 * @return nameOfResource
	 */
	public String getNameOfResource()
	{
		return this.nameOfResource;
	}// End getter

	
	/**
	 * Setter for List of Common Aspects (with Aspects that are used in Basic Aspects)
	 * @param _listOfCommonAspects
	 */
	public void setListOfCommonAspects (List<CommonAspect> _listOfCommonAspects)
	{
		// A null list makes getCommonAspectForValidation throw NullPointerException.
		this.listOfCommonAspects = _listOfCommonAspects;
	}// End setter
	
	/**
	 * Getter for List of Common Aspects
	 * @return listOfCommonAspects
	 */
	public List<CommonAspect> getListOfCommonAspects()
	{
		return this.listOfCommonAspects;
	}// End getter


	/**
	 * Method for validation of Basic Aspects.
	 * @param _nameOfCommonAspect String with the name of a Common Aspect
	 * @return CommonAspect with the specified name of a CommonAspect, or null if none matches
	 */
	public CommonAspect getCommonAspectForValidation(String _nameOfCommonAspect){
		
		CommonAspect returnAspect = null;
		CommonAspect loopAspect = null;
		
		// The loop scans the whole list without stopping early, so with duplicate names the last
		// match wins. The result is null when nothing matches or the list is empty.
		for(int i=0; i< this.listOfCommonAspects.size(); i++){
			
			loopAspect = this.listOfCommonAspects.get(i);
			
			// An aspect whose getName() returns null throws NullPointerException here.
			if(loopAspect.getName().equals(_nameOfCommonAspect)){
				returnAspect = loopAspect;
			}
						
		}// end of for
		
		return returnAspect;
		
	}// end of method
	

	
}// End class
