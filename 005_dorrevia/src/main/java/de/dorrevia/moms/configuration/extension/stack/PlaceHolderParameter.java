/*
 * Describes one placeholder: its name, the kind of source that fills it, and a string holding
 * either a parameter name or a value. The STACK_PARAMETER_ constants are the stack parameter names
 * that string can carry when the type is STACK_PARAMETER. TYPES links each Type to a text form.
 * Instances are plain serializable beans filled through setters.
 */
package de.dorrevia.moms.configuration.extension.stack;

import de.dorrevia.moms.configuration.util.TwosidedMap;

import java.io.Serializable;

public class PlaceHolderParameter implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public static final String STACK_PARAMETER_STACKNAME = "STACK_NAME";
	public static final String STACK_PARAMETER_STACK_RUN_ID = "STACK_RUN_ID";
	public static final String STACK_PARAMETER_STACK_DESCRIPTION = "STACK_DESCRIPTION";
	public static final String STACK_PARAMETER_DOCUMENT_COLLECTION_NO = "DOCUMENT_COLLECTION_NO";
	public static final String STACK_PARAMETER_START_TIME = "START_TIME";
	public static final String STACK_PARAMETER_GROUP_DOCUMENT_COUNT = "GROUP_DOCUMENT_COUNT";
	public static final String STACK_PARAMETER_GROUP_SHEET_COUNT = "GROUP_SHEET_COUNT";
	public static final String STACK_PARAMETER_PRINTFILE_DOCUMENT_COUNT = "PRINTFILE_DOCUMENT_COUNT";
	public static final String STACK_PARAMETER_PRINTFILE_SHEET_COUNT = "PRINTFILE_SHEET_COUNT";
	public static final String STACK_PARAMETER_SUPPLEMENT_NAME = "SUPPLEMENT_NAME";
	
	public enum Type {DOCUMENT_PARAMETER, STACK_PARAMETER, CONSTANT, RUNTIME_PARAMETER}
	public enum ExtensionType {GROUP_COVERPAGE, STACK_COVERPAGE, SUPPLEMENT}
	
	/**
	 * Built from two parallel arrays in the same order, so each Type sits at the index of its
	 * matching string; adding a Type needs an entry in both arrays.
	 */
	public static TwosidedMap<Type, String> TYPES = new TwosidedMap<Type, String>(new Type[] {Type.DOCUMENT_PARAMETER, Type.STACK_PARAMETER, Type.CONSTANT, Type.RUNTIME_PARAMETER}, new String[] {"DOCUMENT_PARAMETER", "STACK_PARAMETER", "CONSTANT", "RUNTIME_PARAMETER"});
	
	private String placeholderName;
	private Type parameterType;
	/**
	 * Read as a parameter name for DOCUMENT_PARAMETER entries and, for STACK_PARAMETER entries,
	 * compared case-insensitively with the STACK_PARAMETER_ names by the coverpage configuration.
	 */
	private String parameterNameOrValue;
	
	public String toString() {
		return "PlaceHolderParameter: placeholderName: " + this.placeholderName + ", parameterType: " + this.parameterType + ", parameterNameOrValue: " + this.parameterNameOrValue;
	}
	
	public String getPlaceholderName() {
		return placeholderName;
	}
	
	public Type getParameterType() {
		return parameterType;
	}
	
	public String getParameterNameOrValue() {
		return parameterNameOrValue;
	}
	
	public void setPlaceholderName(String placeholderName) {
		this.placeholderName = placeholderName;
	}
	
	public void setParameterType(Type parameterType) {
		this.parameterType = parameterType;
	}
	
	public void setParameterNameOrValue(String parameterNameOrValue) {
		this.parameterNameOrValue = parameterNameOrValue;
	}

}
