/*
 * Models one .ALI command line as an editable syntax element that holds a model name and its
 * replacement. The constructor stores both values, and generateLine rebuilds the text from them.
 * Each setter commits a real change in a fixed order: modified, then updateSnippet(true), then
 * firePropertyChangeEvent. The generic getPropertyValue and setPropertyValue route the names in
 * PROPERTY_NAMES to the same getters and setters, so edits made by name pass through the same
 * change detection.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomAliSyntax extends AtomMTextSyntax
{
	//
	// -- Internal Fields --------------------------------------------------------
	//
	private String mModelName;

	private String mReplacement;

	//
	// -- Construction --------------------------------------------------------
	//
	public AtomAliSyntax(ISyntaxElement parent, ISourceSnippet sourceSnippet, String modelName, String replacement)
	{
		super(parent, sourceSnippet, MTextCommand.ALI, "AtomAliSyntax" + uniqueTagIdent());
		mModelName = modelName;
		mReplacement = replacement;
	}

	@Override
	String generateLine()
	{
		if (isEmpty())
			return null;

		// Builds ".ALI " followed by the formatted model name, a space and the formatted
		// replacement, with both values passed through formatApposString; when isEmpty() is true
		// the method returns null before this point.
		StringBuffer result = new StringBuffer();
		result.append(".ALI");
		result.append(" ");
		result.append(formatApposString(mModelName));
		result.append(" ");
		result.append(formatApposString(mReplacement));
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
		// Null-safe inequality: null against null, or "A" against "A", gives false; null against
		// "A", or "A" against null, gives true because equals(null) is false.
		if ((mModelName == null && modelName != null) || (mModelName != null && !mModelName.equals(modelName)))
			return true;
		return false;
	}

	/**
	 * @param modelName the modelName to set
	 */
	public void setModelName(String modelName)
	{
		// An unchanged value skips all three steps, so setting the same name twice fires one event
		// at most; the literal "modelName" matches PROP_MODEL_NAME, so the two must be changed
		// together.
		if (isModelNameChanged(modelName))
		{
			mModelName = modelName;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "modelName");
		}
	}

	/**
	 * @return the replacement 
	 */
	public String getReplacement()
	{
		return mReplacement;
	}

	public boolean isReplacementChanged(String replacement)
	{
		if ((mReplacement == null && replacement != null) || (mReplacement != null && !mReplacement.equals(replacement)))
			return true;
		return false;
	}

	/**
	 * @param replacement to set 
	 */
	public void setReplacement(String replacement)
	{
		if (isReplacementChanged(replacement))
		{
			mReplacement = replacement;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "replacement");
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
		else if (PROP_REPLACEMENT.equals(name))
			return toObject(getReplacement());
		return null;
	}

	@Override
	public void setPropertyValue(String name, Object value)
	{
		// The cast throws ClassCastException for a non-String value; any name other than the two
		// constants is ignored here, and getPropertyValue returns null for it.
		if (PROP_MODEL_NAME.equals(name))
			setModelName((String)value);
		if (PROP_REPLACEMENT.equals(name))
			setReplacement((String)value);
	}

	//
	// -- Static fields -------------------------
	//
	private static final String PROP_MODEL_NAME = "modelName";
	private static final String PROP_REPLACEMENT = "replacement";

	private static final String[] PROPERTY_NAMES = new String[] { 
			PROP_MODEL_NAME, 
			PROP_REPLACEMENT
		};

	/**
	 * Holds two null entries, one per property, so that all three property arrays keep the same
	 * length and index order.
	 */
	private static final String[] PROPERTY_CATEGORIES = new String[2];

	private static final Class<?>[] PROPERTY_CLASSES = new Class[] { String.class, String.class };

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
