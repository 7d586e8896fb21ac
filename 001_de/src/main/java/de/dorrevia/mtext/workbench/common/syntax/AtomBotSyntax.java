/*
 * Models the plain .BOT command line that names a model. generateLine writes the model through
 * formatApposString. setModel commits only real changes through modified, updateSnippet(true) and
 * firePropertyChangeEvent. The generic property methods map "model" onto the same getter and
 * setter. AtomBotExitSyntax and AtomBotInlineSyntax pass the same BOT command, so the class
 * decides which .BOT form is written.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomBotSyntax extends AtomMTextSyntax
{
	//
	// -- Internal Fields --------------------------------------------------------
	//
	private String mModel;

	//
	// -- Construction --------------------------------------------------------
	//
	public AtomBotSyntax(ISyntaxElement parent, ISourceSnippet sourceSnippet, String model)
	{
		super(parent, sourceSnippet, MTextCommand.BOT, "AtomBotSyntax" + uniqueTagIdent());
		mModel = model;
	}

	@Override
	String generateLine()
	{
		if (isEmpty())
			return null;

		// Gives ".BOT " followed by the formatted model; when isEmpty() is true the method has
		// already returned null.
		StringBuffer result = new StringBuffer();
		result.append(".BOT");
		result.append(" ");
		result.append(formatApposString(mModel));
		return result.toString();
	}

	/**
	 * @return the model
	 */
	public String getModel()
	{
		return mModel;
	}

	public boolean isModelChanged(String model)
	{
		// Null-safe comparison: a change is reported when exactly one side is null or when the two
		// strings differ.
		if ((mModel == null && model != null) || (mModel != null && !mModel.equals(model)))
			return true;
		return false;
	}

	/**
	 * @param model the model to set
	 */
	public void setModel(String model)
	{
		// The event literal "model" matches PROP_MODEL, the name that getPropertyValue and
		// setPropertyValue accept.
		if (isModelChanged(model))
		{
			mModel = model;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "model");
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
		if (PROP_MODEL.equals(name))
			return toObject(getModel());
		return null;
	}

	@Override
	public void setPropertyValue(String name, Object value)
	{
		// A value that is not a String throws ClassCastException; any other property name is
		// ignored.
		if (PROP_MODEL.equals(name))
			setModel((String)value);
	}

	//
	// -- Static fields -------------------------
	//
	private static final String PROP_MODEL = "model";

	private static final String[] PROPERTY_NAMES = new String[] 
		{ 
			PROP_MODEL, 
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
