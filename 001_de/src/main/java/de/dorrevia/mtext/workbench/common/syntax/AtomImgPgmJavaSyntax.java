/*
 * Models one .IMG PGM JAVA statement as an editable atom with a class name and an optional
 * parameter string. Values enter through the constructor or through change-checked setters, and
 * generateLine turns them back into a single statement line. Each setter does no work when its
 * isXChanged check reports no difference, so setting an equal value marks nothing modified and
 * fires no event.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax atom for a .IMG PGM JAVA class parameters...
 */
public final class AtomImgPgmJavaSyntax extends AtomMTextSyntax {
	private String mClassName;
	private String mParameters;

	public AtomImgPgmJavaSyntax(ISyntaxElement parent, ISourceSnippet snippet, String className, String parameters) {
		super(parent, snippet, MTextCommand.IMG, "AtomImgPgmJavaSyntax" + uniqueTagIdent());
		mClassName = className;
		mParameters = parameters;
	}
	
	/**
	 * Returns null when isEmpty reports true. Otherwise it writes the prefix, then the class name,
	 * then the result of ifSet applied to the parameters with a space.
	 */
	@Override
	String generateLine() {
		if (isEmpty()) return null;
		StringBuffer result = new StringBuffer();
		result.append(".IMG PGM JAVA ");
		result.append(mClassName);
		result.append(ifSet(mParameters, " "));
		return result.toString();
	}	
	
	public String getClassName() {
		return mClassName;
	}

	public boolean isClassNameChanged(String className) {
		if ((mClassName == null && className != null) ||
			(mClassName != null && !mClassName.equals(className))) {
			return true;
		}
		return false;
	}

	public void setClassName(String className) {
		if (isClassNameChanged(className)) {
			mClassName = className;
			modified();
			updateSnippet(true);
			// The literal event name equals PROPERTY_CLASS_NAME, so the name a listener receives
			// is the same one getPropertyValue and setPropertyValue accept.
			firePropertyChangeEvent(this, this, "className");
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
		if (PROPERTY_CLASS_NAME.equals(propertyName)) return toObject(getClassName());
		if (PROPERTY_PARAMETERS.equals(propertyName)) return toObject(getParameters());
		return null;
	}

	@Override
	public void setPropertyValue(String propertyName, Object value) {
		if (PROPERTY_CLASS_NAME.equals(propertyName)) setClassName((String)value);
		if (PROPERTY_PARAMETERS.equals(propertyName)) setParameters((String)value);
	}
	
	private static final String PROPERTY_CLASS_NAME = "className";
	private static final String PROPERTY_PARAMETERS = "parameters";
	
	private static final String[] PROPERTY_NAMES     = { PROPERTY_CLASS_NAME, PROPERTY_PARAMETERS };
	/**
	 * Has the same length as PROPERTY_NAMES, with every entry null. The three property arrays are
	 * index-aligned, so entry i of each describes the same property.
	 */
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
