/*
 * Models the AUTO/NOAUTO form of a .BOX command line with one boolean flag. generateLine picks the
 * keyword from the flag. setAutomatic commits only real changes through modified,
 * updateSnippet(true) and firePropertyChangeEvent in that order. The property methods expose the
 * flag as "automatic", typed as primitive boolean. Several classes here pass the same BOX command
 * constant, so each class and its keyword tell the .BOX forms apart.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomBoxAutoSyntax extends AtomMTextSyntax
{
	//
	// -- Internal Fields --------------------------------------------------------
	//
	private boolean mAutomatic;

	//
	// -- Construction --------------------------------------------------------
	//
	public AtomBoxAutoSyntax(ISyntaxElement parent, ISourceSnippet sourceSnippet, boolean automatic)
	{
		super(parent, sourceSnippet, MTextCommand.BOX, "AtomBoxAutoSyntax" + uniqueTagIdent());
		mAutomatic = automatic;
	}

	@Override
	String generateLine()
	{
		if (isEmpty())
			return null;

		// true gives ".BOX AUTO" and false gives ".BOX NOAUTO".
		StringBuffer result = new StringBuffer();
		result.append(".BOX");
		result.append(" ");
		result.append(mAutomatic? "AUTO": "NOAUTO");
		return result.toString();
	}

	/**
	 * @return true, if automatic
	 */
	public boolean isAutomatic()
	{
		return mAutomatic;
	}

	public boolean isAutomaticChanged(boolean automatic)
	{
		// Exclusive or: a change is reported only when the new flag differs from the stored one.
		return (mAutomatic ^ automatic);
	}
	
	/**
	 * @param automatic to set
	 */
	public void setAutomatic(boolean automatic)
	{
		if (isAutomaticChanged(automatic))
		{
			mAutomatic = automatic;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "automatic");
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
		if (PROP_AUTOMATIC.equals(name))
			return toObject(isAutomatic());
		return null;
	}

	@Override
	public void setPropertyValue(String name, Object value)
	{
		// booleanValue turns the generic value into the primitive flag before setAutomatic checks
		// it for a change.
		if (PROP_AUTOMATIC.equals(name))
			setAutomatic(booleanValue(value));
	}

	//
	// -- Static fields -------------------------
	//
	private static final String PROP_AUTOMATIC = "automatic";

	private static final String[] PROPERTY_NAMES = new String[] 
		{
			PROP_AUTOMATIC, 
		};

	private static final String[] PROPERTY_CATEGORIES = new String[1];

	private static final Class<?>[] PROPERTY_CLASSES = new Class[] 
		{
			Boolean.TYPE,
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
