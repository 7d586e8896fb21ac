/*
 * Defines a fixed set of error kinds that can be attached to a model, each one pairing a numeric
 * ident, a display name and a one-character check code. The constructor is private, so the
 * thirteen constants below are the only instances. Equality and hashing use only the ident, so two
 * instances with the same ident count as the same error type whatever their name or check code.
 */
package de.dorrevia.mtext.editor.model;

public class ModelErrorType 
{
	// error types
	//------------
	
	public static final int NO_ERROR_ID = 1;
	public static final String NO_ERROR_NAME = "NoError";
	/**
	 * The check codes are private; other code reads them only through getCheck.
	 */
	private static final String NO_ERROR_CHECK = "";
	public static final ModelErrorType NO_ERROR = new ModelErrorType(NO_ERROR_ID,NO_ERROR_NAME,NO_ERROR_CHECK);
	
	public static final int MSG_ERROR_ID = 2;
	public static final String MSG_ERROR_NAME = "MsgError";
	private static final String MSG_ERROR_CHECK = "?";
	public static final ModelErrorType MSG_ERROR = new ModelErrorType(MSG_ERROR_ID,MSG_ERROR_NAME,MSG_ERROR_CHECK);
	
	public static final int MANDATORY_ERROR_ID = 3;
	public static final String MANDATORY_ERROR_NAME = "MandatoryError";
	private static final String MANDATORY_ERROR_CHECK = "M";
	public static final ModelErrorType MANDATORY_ERROR = new ModelErrorType(MANDATORY_ERROR_ID,MANDATORY_ERROR_NAME,MANDATORY_ERROR_CHECK);
	
	public static final int DATE_ERROR_ID = 4;
	public static final String DATE_ERROR_NAME = "DateError";
	private static final String DATE_ERROR_CHECK = "D";
	public static final ModelErrorType DATE_ERROR = new ModelErrorType(DATE_ERROR_ID,DATE_ERROR_NAME,DATE_ERROR_CHECK);
	
	public static final int EURODATE_ERROR_ID = 5;
	public static final String EURODATE_ERROR_NAME = "EuroDateError";
	private static final String EURODATE_ERROR_CHECK = "E";
	public static final ModelErrorType EURODATE_ERROR = new ModelErrorType(EURODATE_ERROR_ID,EURODATE_ERROR_NAME,EURODATE_ERROR_CHECK);
	
	public static final int NUMERIC_ERROR_ID = 6;
	public static final String NUMERIC_ERROR_NAME = "NumericError";
	private static final String NUMERIC_ERROR_CHECK = "N";
	public static final ModelErrorType NUMERIC_ERROR = new ModelErrorType(NUMERIC_ERROR_ID,NUMERIC_ERROR_NAME,NUMERIC_ERROR_CHECK);
	
	public static final int ARITHMETIC_ERROR_ID = 7;
	public static final String ARITHMETIC_ERROR_NAME = "ArithmeticError";
	private static final String ARITHMETIC_ERROR_CHECK = "A";
	public static final ModelErrorType ARITHMETIC_ERROR = new ModelErrorType(ARITHMETIC_ERROR_ID,ARITHMETIC_ERROR_NAME,ARITHMETIC_ERROR_CHECK);
	
	public static final int VALUE_ERROR_ID = 8;
	public static final String VALUE_ERROR_NAME = "ValueError";
	private static final String VALUE_ERROR_CHECK = "V";
	public static final ModelErrorType VALUE_ERROR = new ModelErrorType(VALUE_ERROR_ID,VALUE_ERROR_NAME,VALUE_ERROR_CHECK);
	
	public static final int PRINTER_NAME_ERROR_ID = 9;
	public static final String PRINTER_NAME_ERROR_NAME = "PrinterNameError";
	private static final String PRINTER_NAME_ERROR_CHECK = "P";
	public static final ModelErrorType PRINTER_NAME_ERROR = new ModelErrorType(PRINTER_NAME_ERROR_ID,
		PRINTER_NAME_ERROR_NAME,PRINTER_NAME_ERROR_CHECK);
	
	public static final int TIME_ERROR_ID = 10;
	public static final String TIME_ERROR_NAME = "TimeError";
	private static final String TIME_ERROR_CHECK = "T";
	public static final ModelErrorType TIME_ERROR = new ModelErrorType(TIME_ERROR_ID,TIME_ERROR_NAME,TIME_ERROR_CHECK);
	
	public static final int SCRIPT_EXECUTION_ERROR_ID = 11;
	public static final String SCRIPT_EXECUTION_ERROR_NAME = "ScriptExecutionError";
	private static final String SCRIPT_EXECUTION_ERROR_CHECK = "S";
	public static final ModelErrorType SCRIPT_EXECUTION_ERROR = 
		new ModelErrorType(SCRIPT_EXECUTION_ERROR_ID,SCRIPT_EXECUTION_ERROR_NAME,SCRIPT_EXECUTION_ERROR_CHECK);
	
	public static final int MAX_LENGTH_ERROR_ID = 12;
	/**
	 * This name and the DateFormat name below have no "Error" suffix, so toString yields for
	 * example "ModelError.MaxLength".
	 */
	public static final String MAX_LENGTH_ERROR_NAME = "MaxLength";
	private static final String MAX_LENGTH_ERROR_CHECK = "X";
	public static final ModelErrorType MAX_LENGTH_ERROR = new ModelErrorType(MAX_LENGTH_ERROR_ID,MAX_LENGTH_ERROR_NAME,MAX_LENGTH_ERROR_CHECK);
	
	public static final int DATE_FORMAT_ERROR_ID = 13;
	public static final String DATE_FORMAT_ERROR_NAME = "DateFormat";
	private static final String DATE_FORMAT_ERROR_CHECK = "F";
	public static final ModelErrorType DATE_FORMAT_ERROR = new ModelErrorType(DATE_FORMAT_ERROR_ID,DATE_FORMAT_ERROR_NAME,DATE_FORMAT_ERROR_CHECK);
	
	
	/**
	 * All three fields are final and set once in the constructor, so every instance is immutable.
	 */
	private final int mIdent;
	private final String mName;
	private final String mCheck;
	
	/**
	 * Being private, this constructor lets no code outside the class create further error types.
	 */
	private ModelErrorType(int ident,final String name,final String check)
	{
		mIdent = ident;
		mName = name;
		mCheck = check;
	}
	
	public int getIdent()	{ return mIdent; }
	public String getName() { return mName; }
	public String getCheck()	{ return mCheck;}
	
	public String toString()
	{
		// For DATE_ERROR this gives "ModelError.DateError".
		return "ModelError."+mName;
	}

	/**
	 * Returning the ident keeps hashCode consistent with equals, which also compares only the
	 * ident.
	 */
	public int hashCode()
	{
		return mIdent;
	}
	
	public boolean equals(Object other)
	{
		// instanceof is false for null, so equals(null) returns false rather than throwing.
		if(other instanceof ModelErrorType)
		{
			if( ((ModelErrorType) other).mIdent == mIdent)
				return true;
			return false;
		}
		return false;
	}
}
