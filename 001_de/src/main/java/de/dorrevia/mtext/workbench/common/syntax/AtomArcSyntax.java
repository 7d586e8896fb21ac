/*
 * Models one .ARC command line that holds a free-text description. generateLine writes the
 * description after the keyword. setDescription commits only real changes, calling modified,
 * updateSnippet(true) and firePropertyChangeEvent in that order. The generic property methods map
 * the single name "description" onto the same getter and setter.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomArcSyntax extends AtomMTextSyntax
{
	//
	// -- Internal Fields --------------------------------------------------------
	//
	private String mDescription;

	//
	// -- Construction --------------------------------------------------------
	//
	public AtomArcSyntax(ISyntaxElement parent, ISourceSnippet sourceSnippet, String description)
	{
		super(parent, sourceSnippet, MTextCommand.ARC, "AtomArcSyntax" + uniqueTagIdent());
		mDescription = description;
	}

	@Override
	String generateLine()
	{
		if (isEmpty())
			return null;

		// Unlike the .ALI and plain .BOT lines, the description is appended as stored, without
		// formatApposString; for example, "my notes" gives ".ARC my notes".
		StringBuffer result = new StringBuffer();
		result.append(".ARC");
		result.append(" ");
		result.append(mDescription);
		return result.toString();
	}

	/**
	 * @return description
	 */
	public String getDescription()
	{
		return mDescription;
	}

	public boolean isDescriptionChanged(String description)
	{
		// Null-safe comparison: a change is reported for any differing value, including a switch
		// between null and non-null.
		if ((mDescription == null && description != null) || (mDescription != null && !mDescription.equals(description)))
			return true;
		return false;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description)
	{
		// The event literal "description" matches PROP_DESCRIPTION, and an equal value skips the
		// modified, snippet and event steps entirely.
		if (isDescriptionChanged(description))
		{
			mDescription = description;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "description");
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
		if (PROP_DESCRIPTION.equals(name))
			return toObject(getDescription());
		return null;
	}

	@Override
	public void setPropertyValue(String name, Object value)
	{
		if (PROP_DESCRIPTION.equals(name))
			setDescription((String)value);
	}

	//
	// -- Static fields -------------------------
	//
	private static final String PROP_DESCRIPTION = "description";

	private static final String[] PROPERTY_NAMES = new String[] 
		{ 
			PROP_DESCRIPTION, 
		};

	/**
	 * Holds one null category, which keeps this array the same length as PROPERTY_NAMES and
	 * PROPERTY_CLASSES.
	 */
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
