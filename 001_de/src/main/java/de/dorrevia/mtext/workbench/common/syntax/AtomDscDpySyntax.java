/*
 * Represents the global '.DSC DPY' line holding a free-text description. The line is the keyword
 * followed by the description, or by nothing when the description is null, so a null description
 * still yields the bare keyword with its trailing space. Like the other global .DSC atoms it has a
 * fixed tag, is placed at the top of the snippet with sort order -2 and reports isGlobalValue
 * true.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * Syntax .DSC DPY description<br>
 * is a global value
 */

public final class AtomDscDpySyntax extends AtomMTextSyntax
{
	private String mDescription;

	public AtomDscDpySyntax(ISyntaxElement parent, ISourceSnippet snippet, String description)
	{
		super(parent, snippet, MTextCommand.DSC, "AtomDscDpySyntax");

		mDescription = description;
		setInsertAt(InsertionPoint.SNIPPET_TOP);
		setSortOrder(-2);
	}

	@Override
	String generateLine()
	{
		if (isEmpty())
			return null;

		StringBuffer result = new StringBuffer();
		result.append(".DSC DPY ");
		// The description is appended directly rather than through ifSet, so its text ends up in
		// the line exactly as stored.
		result.append(mDescription != null ? mDescription : "");

		return result.toString();
	}

	public String getDescription()
	{
		return mDescription;
	}

	public boolean isDescriptionChanged(String description)
	{
		if (mDescription == null && description != null || mDescription != null && !mDescription.equals(description))
			return true;

		return false;
	}

	public void setDescription(String description)
	{
		// Changes are compared with String.equals, so an identical description, or null replacing
		// null, causes no modification, snippet update or event.
		if (isDescriptionChanged(description))
		{
			mDescription = description;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "description");
		}
	}

	@Override
	boolean isGlobalValue()
	{
		return true;
	}

	@Override
	public Object getPropertyValue(String propertyName)
	{
		if ("description".equals(propertyName))
			return toObject(getDescription());

		return null;
	}

	@Override
	public void setPropertyValue(String propertyName, Object value)
	{
		if ("description".equals(propertyName))
			setDescription((String) value);
	}

	private static final String[] PROPERTY_NAMES = new String[] { "description" };

	private static final String[] PROPERTY_CATEGORIES = new String[1];

	private static final Class[] PROPERTY_CLASSES = new Class[] { String.class };

	@Override
	public String[] getPropertyNames()
	{
		return PROPERTY_NAMES;
	}

	@Override
	public Class[] getPropertyClasses()
	{
		return PROPERTY_CLASSES;
	}

	@Override
	public String[] getPropertyCategories()
	{
		return PROPERTY_CATEGORIES;
	}
}
