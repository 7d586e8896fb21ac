/*
 * Holds the settings of one process call: the command, a timeout, two parameter lists (constant
 * and M/OMS), a start event in text and numeric form, flags for parallel and new-pass execution,
 * and a group name. It also holds static tables of the data type names and format strings allowed
 * when parameter values are formatted. getDataTypeForPredefinedRuntimeParameter maps the Java
 * class registered for a runtime parameter onto one of these type names. infoString builds a
 * one-line summary from the command, the timeout and the toString output of both lists.
 */
package de.dorrevia.moms.configuration.extension.stack.processcall.model;

import de.dorrevia.moms.configuration.model.Node;
import de.dorrevia.moms.configuration.validator.stack.StackRuntimeParameterNames;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Configuration container for a process call.
 */

public class ProcessCallConfiguration extends Node implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public static final String ELEMENT_NAME_PROCESSCALLCONFIGURATION = "ProcessCallConfiguration";

	/**
	 * Holds the platform line separator, read once from the system properties when the class
	 * loads, for example "\n" on Unix-like systems.
	 */
	public static final String CRLF = System.getProperty("line.separator");
	
	public static final String OS_FILE_SEPARATOR = System.getProperty("file.separator");
	
	/**
	 * A fixed forward slash that is independent of OS_FILE_SEPARATOR, which is "\" on Windows.
	 */
	public static final String USED_FILE_SEPARATOR = "/";
	
	
	
	/*
	 * Attributes
	 */
	
	
	private String extensionStartEvent = null;
	
	private String processCommand = null;

	/**
	 * Starts as an empty list rather than null, so getProcessCallParameterSize and infoString can
	 * call size() on a new object. The setter replaces it with the caller's list, and passing null
	 * would make those calls throw.
	 */
	private List <ProcessCallParameterConst> processCallParamConst = new ArrayList<ProcessCallParameterConst>();
	
	private List <ProcessCallParameterMoms> processCallParamMoms = new ArrayList<ProcessCallParameterMoms>();
	
	/**
	 * Stays -1 until setProcessTimeOutSec is called, and infoString prints it unchanged.
	 */
	private int processTimeOutSec = -1;	

	/**
	 * Master list of type names; the lists below group these names by the kind of formatting they
	 * get.
	 */
	public static List <String> ALL_DATATYPES_4_FORMATTING = Arrays.asList("date","timestamp","string","character","boolean","byte","short","integer","long","float","double","numeric");

	public static List <String> DATATYPES_4_FORMATTING_DATE = Arrays.asList("date","timestamp");
	public static List <String> DATATYPES_4_FORMATTING_STRING = Arrays.asList("string","character");
	public static List <String> DATATYPES_4_FORMATTING_BOOLEAN = Arrays.asList("boolean");
	public static List <String> DATATYPES_4_FORMATTING_INTEGER = Arrays.asList("byte","short","integer","long");
	public static List <String> DATATYPES_4_FORMATTING_FLOAT = Arrays.asList("long","float","double","numeric");
	public static List <String> DATATYPES_4_FORMATTING_CURRENCY = Arrays.asList("currency");
	

	/**
	 * Patterns in SimpleDateFormat syntax; input accepts one more pattern than output allows.
	 */
	public static List <String> VALID_FORMAT_STRINGS_4_DATE_IN = Arrays.asList("dd.MM.yyyy HH:mm:ss","dd.MM.yy HH:mm:ss","yyyy.MM.dd HH:mm:ss","yyyy. MMMMM. dd GGG hh:mm aaa");
	public static List <String> VALID_FORMAT_STRINGS_4_DATE_OUT = Arrays.asList("dd.MM.yyyy HH:mm:ss","dd.MM.yy HH:mm:ss","yyyy.MM.dd HH:mm:ss");

	public static List <String> VALID_FORMAT_STRINGS_4_STRING_IN_OUT = Arrays.asList("lower","upper","capitalize");

	/**
	 * Each entry is two tokens joined by a slash, and the output list holds the same 21 entries.
	 */
	public static List <String> VALID_FORMAT_STRINGS_4_BOOLEAN_IN = Arrays.asList("1/0", "Y/N", "J/N", "T/F", "W/F",
																				  "y/n", "j/n", "t/f", "w/f",
																				  "Yes/No", "Ja/Nein", "True/False", "Wahr/Falsch",
																				  "YES/NO", "JA/NEIN", "TRUE/FALSE", "WAHR/FALSCH",
																				  "yes/no", "ja/nein", "true/false", "wahr/falsch");
	public static List <String> VALID_FORMAT_STRINGS_4_BOOLEAN_OUT = Arrays.asList("1/0", "Y/N", "J/N", "T/F", "W/F",
		  																		   "y/n", "j/n", "t/f", "w/f",
		  																		   "Yes/No", "Ja/Nein", "True/False", "Wahr/Falsch",
		  																		   "YES/NO", "JA/NEIN", "TRUE/FALSE", "WAHR/FALSCH",
		  																		   "yes/no", "ja/nein", "true/false", "wahr/falsch");

	public static List <String> VALID_FORMAT_STRINGS_4_INTEGER_IN = Arrays.asList("binary", "hex", "octal", "decimal");
	/**
	 * One of the entries in VALID_FORMAT_STRINGS_4_INTEGER_IN.
	 */
	public static String DEFAULT_FORMAT_STRING_4_INTEGER_IN = "decimal";
	public static List <String> VALID_FORMAT_STRINGS_4_INTEGER_OUT = Arrays.asList("binary", "hex", "octal", "decimal");

	/**
	 * DecimalFormat patterns, for example "#,##0.00" renders 1234.5 as "1,234.50" under an English
	 * locale.
	 */
	public static List <String> VALID_FORMAT_STRINGS_4_FLOAT_OUT = Arrays.asList("#.#", "#.0#", "#.00", "#,###.#","#,###.0#","#,###.00", "000,000.00", "#,##0.00");

	public static List <String> VALID_FORMAT_STRINGS_4_CURRENCY = Arrays.asList("currency");

	/**
	 * The same six names that getDataTypeForPredefinedRuntimeParameter can return.
	 */
	public static List <String> ALL_DATATYPES_MOMS = Arrays.asList("long","timestamp","integer","character","boolean","float");
	
	/**
	 * Returns null when the name is not in the type table or its class is none of the six checked.
	 * Matching uses equals, so a subclass such as java.sql.Timestamp gives null, while Date.class
	 * gives "timestamp" and String.class gives "character".
	 */
	public static String getDataTypeForPredefinedRuntimeParameter(String parameterName) {
		
		String dataType = null;
		
		Class<?> cls = StackRuntimeParameterNames.STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.get(parameterName);
		
		if (cls != null) {
			if (cls.equals(Integer.class)) {
				dataType = "integer";
			} else if (cls.equals(Long.class)) {
				dataType = "long";
			} else if (cls.equals(Date.class)) {
				dataType = "timestamp";
			} else if (cls.equals(String.class)) {
				dataType = "character";
			} else if (cls.equals(Boolean.class)) {
				dataType = "boolean";
			} else if (cls.equals(Float.class)) {
				dataType = "float";
			}
		}
		
		return dataType;
	}

	
	
	private boolean canRunParallel = false;
	
	private boolean executeInNewPass = false;
	
	/* Name of the optional settings group name */
	private String groupName;
	
	/**
	 * Set on its own and not derived from extensionStartEvent; getEventsToCall reads it.
	 */
	private int extensionStartEventInt;

	
	
	
	/*
	 * Methods
	 */
	

	//Setter for attribute
	public void setProcessCommand (String processCommand) {
		this.processCommand = processCommand;
	}
	
	
	public String getProcessCommand() {
		return this.processCommand;
	}
	
	
	public void setProcessTimeOutSec(int processTimeOutSec) {
		this.processTimeOutSec = processTimeOutSec;
	}

	
	public int getProcessTimeOutSec() {
		return this.processTimeOutSec;
	}

	
	public void setProcessCallParamConst(List<ProcessCallParameterConst> processCallParamConst) {
		this.processCallParamConst = processCallParamConst;
	}

	
	public List<ProcessCallParameterConst> getProcessCallParamConst() {
		return this.processCallParamConst;
	}

	
	public void setProcessCallParamMoms(List<ProcessCallParameterMoms> processCallParamMoms) {
		this.processCallParamMoms = processCallParamMoms;
	}

	
	public List<ProcessCallParameterMoms> getProcessCallParamMoms() {
		return this.processCallParamMoms;
	}

	
	/**
	 * For example, 2 constant and 3 M/OMS parameters give 5.
	 */
	public int getProcessCallParameterSize() {
		// Mengenabhängig addieren
		return this.processCallParamConst.size() + this.processCallParamMoms.size();
	}

	
	/**
	 * M/OMS parameters come before CONST ones, and each element's toString is appended directly
	 * after the previous one. With command "run.sh", timeout 30 and no parameters, the result is
	 * "ProcessCommand: run.sh, TimeOutSec: 30, List of Parameters (0): M/OMS (0): , CONST (0): .".
	 */
	public String infoString() {
		
		
		
		String returnString = null;
		String loopStringMoms = null;
		String loopStringConst = null;
		
		// Bilden des Return Strings mit den Const Parametern;
		returnString = "ProcessCommand: " + this.processCommand + ", TimeOutSec: " + Integer.toString(this.processTimeOutSec) + ", List of Parameters (" + getProcessCallParameterSize() + "): ";
	
		// Durch alle M/OMS-Parametern Loopen
		if (this.processCallParamMoms.size() > 0) {
			for (int i = 0; i < this.processCallParamMoms.size(); i++) {
				// Index 0 replaces the initial null so the later concatenation does not start with
				// "null".
				if (i == 0 || this.processCallParamMoms.size() == 1) {
					loopStringMoms = this.processCallParamMoms.get(i).toString();
				} else {
					loopStringMoms = loopStringMoms + this.processCallParamMoms.get(i).toString();
				}
			}
		} else {
			// An empty list contributes an empty string, so nothing is printed between the count
			// and the next label.
			loopStringMoms = "";	
		}	
		
		// Durch alle CONST-Parameter loopen
		if (this.processCallParamConst.size() > 0) {
			for (int i = 0; i < this.processCallParamConst.size(); i++) {
				if (i == 0 || this.processCallParamConst.size() == 1) {
					loopStringConst = this.processCallParamConst.get(i).toString();
				} else {
					loopStringConst = loopStringConst + this.processCallParamConst.get(i).toString();
				}	
			}
		} else {
			loopStringConst = "";		
		}
			
		returnString = returnString + "M/OMS (" + this.processCallParamMoms.size() + "): " + loopStringMoms + ", CONST (" + this.processCallParamConst.size() + "): " + loopStringConst + ".";

		// return
		return returnString;
	}
	
	
	
	/**
	 * Set extension start event.
	 * @param _extensionStartEvent Extension start event
	 */
	public void setExtensionStartEvent(String _extensionStartEvent) {
		extensionStartEvent = _extensionStartEvent;
	}
	

	/**
	 * Get name of extension start event.
	 * @return Name of extension start event
	 */
	public String getExtensionStartEvent() {
		return extensionStartEvent;
	}
	
	
	public int getExtensionStartEventInt() {
		return extensionStartEventInt;
	}


	public void setExtensionStartEventInt(int extensionStartEventInt) {
		this.extensionStartEventInt = extensionStartEventInt;
	}


	/**
	 * Wraps the numeric start event in a one-element array.
	 */
	public int[] getEventsToCall() {
	    return new int[] { getExtensionStartEventInt() };
	  }

	/**
	 * Always returns true and does not read canRunParallel.
	 */
	public boolean getIsParallelStackStartAllowed() {
		return true;
	}

	public void setExecuteInNewPass(boolean _executeInNewPass) {
		executeInNewPass = _executeInNewPass;
	}

	public boolean getExecuteInNewPass() {
		return executeInNewPass;
	}



	/**
	 * Always returns false and does not read executeInNewPass.
	 */
	public boolean getExecuteNextExtensionInNewPass() {
		return false;
	}
	

	
	public void setCanRunParallel(boolean _canRunParallel) {
		canRunParallel = _canRunParallel;
	}
 
	
	
	public boolean getCanRunParallel() {
		return canRunParallel;
	}

	
	public String getGroupName() {
		return this.groupName;
	}
	

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

}
