/*
 * Models the EXIT form of a .BOT command line, with an optional model name. It passes the same BOT
 * command constant as the other .BOT elements, so the class and the EXIT keyword tell the forms
 * apart, not the command. setModelName commits only real changes through modified,
 * updateSnippet(true) and firePropertyChangeEvent in that order. The property methods map
 * "modelName" to the same getter and setter.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomBotExitSyntax extends AtomMTextSyntax
{
	//
	// -- Internal Fields --------------------------------------------------------
	//
	private String mModelName;

	//
	// -- Construction --------------------------------------------------------
	//
	public AtomBotExitSyntax(ISyntaxElement parent, ISourceSnippet sourceSnippet, String modelName)
	{
		super(parent, sourceSnippet, MTextCommand.BOT, "AtomBotExitSyntax" + uniqueTagIdent());
		mModelName = modelName;
	}

	@Override
	String generateLine()
	{
		if (isEmpty())
			return null;

		// The text is ".BOT EXIT" followed by whatever ifSet returns for the model name and a
		// single space; unlike AtomAliSyntax and AtomBotSyntax, the name is not passed through
		// formatApposString here.
		StringBuffer result = new StringBuffer();
		result.append(".BOT");
		result.append(" EXIT");
		result.append(ifSet(mModelName, " "));
		return result.toString();
	}

	/**
	 * @return the modelName
	 */
	public String getModelName()
	{
		return mModelName;
	}

	public boolean isModelNameChanged(String modelName)
	{
		// Null-safe: null against null, and two equal strings, report no change; every other
		// pairing does.
		if ((mModelName == null && modelName != null) || (mModelName != null && !mModelName.equals(modelName)))
			return true;
		return false;
	}

	/**
	 * @param modelName the modelName to set
	 */
	public void setModelName(String modelName)
	{
		if (isModelNameChanged(modelName))
		{
			mModelName = modelName;
			modified();
			updateSnippet(true);
			// The literal "modelName" must stay equal to PROP_MODEL_NAME, which getPropertyValue
			// and setPropertyValue use.
			firePropertyChangeEvent(this, this, "modelName");
		}
	}

	//
	// -- Overrides --------------------------------
	//
	@Override
	boolean isGlobalValue()
	{
		return false;
	}

	@Override
	public Object getPropertyValue(String name)
	{
		if (PROP_MODEL_NAME.equals(name))
			return toObject(getModelName());
		return null;
	}

	@Override
	public void setPropertyValue(String name, Object value)
	{
		// A value that is not a String throws ClassCastException at the cast.
		if (PROP_MODEL_NAME.equals(name))
			setModelName((String)value);
	}

	//
	// -- Static fields -------------------------
	//
	private static final String PROP_MODEL_NAME = "modelName";

	private static final String[] PROPERTY_NAMES = new String[] 
		{ 
			PROP_MODEL_NAME, 
		};

	private static final String[] PROPERTY_CATEGORIES = new String[1];

	private static final Class<?>[] PROPERTY_CLASSES = new Class[] 
		{
			String.class,
		};

	@Override
	public String[] getPropertyNames()
	{
		return PROPERTY_NAMES;
	}

	@Override
	public Class<?>[] getPropertyClasses()
	{
		return PROPERTY_CLASSES;
	}

	@Override
	public String[] getPropertyCategories()
	{
		return PROPERTY_CATEGORIES;
	}
}
