/*
 * Models one .IMG PGM statement, with or without the /C switch, as an editable atom. It holds a
 * program name, an optional parameter string and two flags: default arguments, written as /C, and
 * truncate variables. State changes only through the constructor or the four change-checked
 * setters. Each setter updates its field, calls modified and updateSnippet(true), and fires an
 * event named after the field, so generateLine reads the latest values. The property methods
 * expose the four values under the names in PROPERTY_NAMES, converting both flags through toObject
 * and booleanValue.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax atom for a .IMG PGM ... (or .IMG PGM /C ...) statement.
 */
public final class AtomImgPgmSyntax extends AtomMTextSyntax {

	private String mProgram;
	private String mParameters;
	private boolean mDefaultArguments;
	private boolean mTruncateVariables;

	public AtomImgPgmSyntax(ISyntaxElement parent, ISourceSnippet snippet, String program, String parameters, boolean defaultArguments, boolean truncateVariables) {
		// Flags and strings are stored as passed. Nothing is validated here, and no event fires.
		super(parent, snippet, MTextCommand.IMG, "AtomImgPgmSyntax" + uniqueTagIdent());
		mProgram = program;
		mParameters = parameters;
		mDefaultArguments = defaultArguments;
		mTruncateVariables = truncateVariables;
	}
	
	@Override
	String generateLine() {
		if (isEmpty()) return null;
		StringBuffer result = new StringBuffer();
		result.append(".IMG PGM ");
		// The switches always appear in a fixed order, /C before /TRUNCATE_VARIABLES, and each
		// carries its own trailing space. For example, program CALC with both flags on gives ".IMG
		// PGM /C /TRUNCATE_VARIABLES CALC" followed by ifSet's result for the parameters. With
		// both flags off it gives ".IMG PGM CALC" plus that result.
		result.append(mDefaultArguments ? "/C " : "");			
		result.append(mTruncateVariables ? "/TRUNCATE_VARIABLES " : "");			
		result.append(mProgram);
		result.append(ifSet(mParameters, " "));
		return result.toString();
	}	
	
	public String getProgram() {
		return mProgram;
	}

	/**
	 * Returns true if the given program is different
	 * from the current program name, otherwise false.
	 * Used to check if setProgram has to be called.
	 */
	public boolean isProgramChanged(String program) {
		if ((mProgram == null && program != null) ||
			(mProgram != null && !mProgram.equals(program))) {
			return true;
		}
		return false;
	}

	/**
	 * The change check runs first, so an equal value, including null over null, neither marks the
	 * atom modified nor fires an event. The field is assigned before updateSnippet(true) and the
	 * event, so both run after the new value is in place.
	 */
	public void setProgram(String program) {
		if (isProgramChanged(program)) {
			mProgram = program;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "program");
		}
	}
	
	public String getParameters() {
		return mParameters;
	}

	/**
	 * Analog isProgramChanged
	 */
	public boolean isParametersChanged(String parameters) {
		if ((mParameters == null && parameters != null) ||
			(mParameters != null && !mParameters.equals(parameters))) {
			return true;
		}
		return false;
	}

	public void setParameters(String parameters) {
		if (isParametersChanged(parameters)) {
			mParameters = parameters;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "parameters");
		}
	}

	public boolean isDefaultArguments() {
		return mDefaultArguments;
	}

	/**
	 * Returns true if the given Boolean flag is different
	 * from the current value, otherwise false.
	 * Used to check if setDefaultArguments has to be called.
	 */
	public boolean isDefaultArgumentsChanged(boolean defaultArguments) {
		return mDefaultArguments ^ defaultArguments;
	}

	public void setDefaultArguments(boolean defaultArguments) {
		if (isDefaultArgumentsChanged(defaultArguments)) {
			mDefaultArguments = defaultArguments;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "defaultArguments");
		}
	}

	public boolean isTruncateVariables() {
		return mTruncateVariables;
	}

	/**
	 * Returns true if the given Boolean flag is different
	 * from the current value, otherwise false.
	 * Used to check if setTruncateVariables has to be called.
	 */
	public boolean isTruncateVariablesChanged(boolean truncateVariables) {
		return mTruncateVariables ^ truncateVariables;
	}

	public void setTruncateVariables(boolean truncateVariables) {
		if (isTruncateVariablesChanged(truncateVariables)) {
			mTruncateVariables = truncateVariables;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "truncateVariables");
		}
	}

	@Override
	boolean isGlobalValue() {
		return false;
	}

	@Override
	public Object getPropertyValue(String propertyName) {
		if (PROPERTY_PROGRAM.equals(propertyName)) return toObject(getProgram());
		if (PROPERTY_PARAMETERS.equals(propertyName)) return toObject(getParameters());
		if (PROPERTY_DEFAULT_ARGUMENTS.equals(propertyName)) return toObject(isDefaultArguments());
		if (PROPERTY_TRUNCATE_VARIABLES.equals(propertyName)) return toObject(isTruncateVariables());
		return null;
	}

	@Override
	public void setPropertyValue(String propertyName, Object value) {
		if (PROPERTY_PROGRAM.equals(propertyName)) setProgram((String)value);
		if (PROPERTY_PARAMETERS.equals(propertyName)) setParameters((String)value);
		// booleanValue turns the incoming object into the primitive the setter takes. The four
		// names are distinct, so at most one of the four checks matches.
		if (PROPERTY_DEFAULT_ARGUMENTS.equals(propertyName)) setDefaultArguments(booleanValue(value));
		if (PROPERTY_TRUNCATE_VARIABLES.equals(propertyName)) setTruncateVariables(booleanValue(value));
	}
	
	private static final String PROPERTY_PROGRAM = "program";
	private static final String PROPERTY_PARAMETERS = "parameters";
	private static final String PROPERTY_DEFAULT_ARGUMENTS = "defaultArguments";
	private static final String PROPERTY_TRUNCATE_VARIABLES = "truncateVariables";
	
	private static final String[] PROPERTY_NAMES     = { PROPERTY_PROGRAM, PROPERTY_PARAMETERS, PROPERTY_DEFAULT_ARGUMENTS, PROPERTY_TRUNCATE_VARIABLES };
	/**
	 * Holds four entries, all null, one per property name. getPropertyCategories returns this same
	 * array to every caller.
	 */
	private static final String[] PROPERTY_CATEGORIES= new String[4];
	private static final Class[]  PROPERTY_CLASSES   = { String.class, String.class, boolean.class, boolean.class };

	@Override
	public String[] getPropertyNames() {
		return PROPERTY_NAMES;
	}

	@Override
	public Class[] getPropertyClasses() {
		return PROPERTY_CLASSES;
	}

	@Override
	public String[] getPropertyCategories() {
		return PROPERTY_CATEGORIES;
	}
}
