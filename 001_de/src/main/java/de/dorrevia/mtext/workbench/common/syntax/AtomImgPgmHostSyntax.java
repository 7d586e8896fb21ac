/*
 * Models one .IMG PGM /H statement as an editable atom that holds a program name and an optional
 * parameter string. The constructor stores both values as given. Each setter runs its isXChanged
 * check first. Only on a real difference does it assign the field, call modified and
 * updateSnippet(true), and fire a property change named after the field. generateLine rebuilds the
 * statement from the current fields, and the property methods expose the same two values by name.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax atom for a .IMG PGM /H ...
 */
public final class AtomImgPgmHostSyntax extends AtomMTextSyntax {
	private String mProgram;
	private String mParameters;

	/**
	 * The tag ident is the class name plus uniqueTagIdent(). The fields are assigned directly,
	 * without calling modified or firing any event.
	 */
	public AtomImgPgmHostSyntax(ISyntaxElement parent, ISourceSnippet snippet, String program, String parameters) {
		super(parent, snippet, MTextCommand.IMG, "AtomImgPgmHostSyntax" + uniqueTagIdent());
		mProgram = program;
		mParameters = parameters;
	}
	
	@Override
	String generateLine() {
		if (isEmpty()) return null;
		StringBuffer result = new StringBuffer();
		result.append(".IMG PGM /H ");
		result.append(mProgram);
		result.append(ifSet(mParameters, " "));
		return result.toString();
	}	
	
	public String getProgram() {
		return mProgram;
	}

	/**
	 * This is a null-aware comparison. Null against null gives false. Null against a string, or a
	 * string against null, gives true. Otherwise String.equals decides.
	 */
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

	@Override
	boolean isGlobalValue() {
		return false;
	}
	
	@Override
	public Object getPropertyValue(String propertyName) {
		if (PROPERTY_PROGRAM.equals(propertyName)) return toObject(getProgram());
		if (PROPERTY_PARAMETERS.equals(propertyName)) return toObject(getParameters());
		return null;
	}

	@Override
	public void setPropertyValue(String propertyName, Object value) {
		// Both checks run independently, and a name that matches neither constant is ignored. A
		// value that is not a String makes the cast throw ClassCastException.
		if (PROPERTY_PROGRAM.equals(propertyName)) setProgram((String)value);
		if (PROPERTY_PARAMETERS.equals(propertyName)) setParameters((String)value);
	}
	
	private static final String PROPERTY_PROGRAM = "program";
	private static final String PROPERTY_PARAMETERS = "parameters";
	
	private static final String[] PROPERTY_NAMES     = { PROPERTY_PROGRAM, PROPERTY_PARAMETERS };
	private static final String[] PROPERTY_CATEGORIES= new String[2];
	private static final Class[]  PROPERTY_CLASSES   = { String.class, String.class };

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
