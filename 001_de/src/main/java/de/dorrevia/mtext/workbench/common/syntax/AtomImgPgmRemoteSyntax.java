/*
 * Models one .IMG PGM /S statement as an editable atom with a program name, an optional parameter
 * string and a truncate-variables flag. All three setters share one sequence, in this order: a
 * change check, the assignment, modified, updateSnippet(true) and a property change event.
 * generateLine writes the flag as an optional switch between the /S prefix and the program name.
 * The property methods map the same three values by name, converting the flag through toObject and
 * booleanValue.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax atom for a .IMG PGM /S ...
 */
public final class AtomImgPgmRemoteSyntax extends AtomMTextSyntax {
	private String mProgram;
	private String mParameters;
	private boolean mTruncateVariables;
	
	public AtomImgPgmRemoteSyntax(ISyntaxElement parent, ISourceSnippet snippet, String program, String parameters, boolean truncateVariables) {
		super(parent, snippet, MTextCommand.IMG, "AtomImgPgmRemoteSyntax" + uniqueTagIdent());
		mProgram = program;
		mParameters = parameters;
		mTruncateVariables = truncateVariables;
	}
	
	@Override
	String generateLine() {
		if (isEmpty()) return null;
		StringBuffer result = new StringBuffer();
		result.append(".IMG PGM /S ");
		// The switch carries its own trailing space, so the program name follows directly after
		// it. With the flag off, nothing is written here.
		result.append(mTruncateVariables ? "/TRUNCATE_VARIABLES " : "");			
		result.append(mProgram);
		// Unlike the sibling atoms, this one appends the parameters directly, with a leading
		// space, whenever they are non-null; an empty string still adds the space. For example,
		// program CALC with parameters "A B" and the flag on gives ".IMG PGM /S
		// /TRUNCATE_VARIABLES CALC A B". Null parameters give ".IMG PGM /S /TRUNCATE_VARIABLES
		// CALC".
		if (mParameters != null) result.append(" ").append(mParameters);
		return result.toString();
	}	

	public String getProgram() {
		return mProgram;
	}

	public boolean isProgramChanged(String program) {
		if ((mProgram == null && program != null) ||
			(mProgram != null && !mProgram.equals(program))) {
			return true;
		}
		return false;
	}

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

	public boolean isTruncateVariables() {
		return mTruncateVariables;
	}

	public boolean isTruncateVariablesChanged(boolean truncateVariables) {
		// Exclusive or is true exactly when the two flags differ. For example, true ^ false is
		// true and true ^ true is false.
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
		if (PROPERTY_TRUNCATE_VARIABLES.equals(propertyName)) return toObject(isTruncateVariables());
		return null;
	}

	@Override
	public void setPropertyValue(String propertyName, Object value) {
		if (PROPERTY_PROGRAM.equals(propertyName)) setProgram((String)value);
		if (PROPERTY_PARAMETERS.equals(propertyName)) setParameters((String)value);
		if (PROPERTY_TRUNCATE_VARIABLES.equals(propertyName)) setTruncateVariables(booleanValue(value));
	}
	
	private static final String PROPERTY_PROGRAM = "program";
	private static final String PROPERTY_PARAMETERS = "parameters";
	private static final String PROPERTY_TRUNCATE_VARIABLES = "truncateVariables";
	
	private static final String[] PROPERTY_NAMES     = { PROPERTY_PROGRAM, PROPERTY_PARAMETERS, PROPERTY_TRUNCATE_VARIABLES };
	private static final String[] PROPERTY_CATEGORIES= new String[3];
	/**
	 * The flag is listed as boolean.class, which matches the primitive field.
	 */
	private static final Class[]  PROPERTY_CLASSES   = { String.class, String.class, boolean.class };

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
