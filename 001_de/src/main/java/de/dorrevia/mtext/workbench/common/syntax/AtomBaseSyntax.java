/*
 * Models one .BASE command line that refers to a folder through a FolderName. generateLine writes
 * only the project name of the folder. setFolderName commits real changes through modified,
 * updateSnippet(true) and firePropertyChangeEvent. The generic property methods expose the value
 * under the name "folderName" with the class FolderName.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomBaseSyntax extends AtomMTextSyntax
{
	//
	// -- Internal Fields --------------------------------------------------------
	//
	private FolderName mFolderName;

	//
	// -- Construction --------------------------------------------------------
	//
	public AtomBaseSyntax(ISyntaxElement parent, ISourceSnippet sourceSnippet, FolderName folderName)
	{
		super(parent, sourceSnippet, MTextCommand.BASE, "AtomBaseSyntax" + uniqueTagIdent());
		mFolderName = folderName;
	}

	@Override
	String generateLine()
	{
		if (isEmpty())
			return null;

		// Only getProjectName() of the stored FolderName reaches the text, while change detection
		// compares whole FolderName objects with equals.
		StringBuffer result = new StringBuffer();
		result.append(".BASE");
		result.append(" ");
		result.append(mFolderName.getProjectName());
		return result.toString();
	}

	/**
	 * @return folder name
	 */
	public FolderName getFolderName()
	{
		return mFolderName;
	}

	public boolean isFolderNameChanged(FolderName folderName)
	{
		// A switch from null to a value or from a value to null counts as a change, as does any
		// value for which FolderName.equals returns false.
		if ((mFolderName == null && folderName != null) 
		 || (mFolderName != null && !mFolderName.equals(folderName)))
			return true;
		return false;
	}
	
	/**
	 * @param folderName 
	 */
	public void setFolderName(FolderName folderName)
	{
		if (isFolderNameChanged(folderName))
		{
			mFolderName = folderName;
			modified();
			updateSnippet(true);
			// The event literal "folderName" matches PROP_FOLDER_NAME, the name that the generic
			// property methods accept.
			firePropertyChangeEvent(this, this, "folderName");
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
		if (PROP_FOLDER_NAME.equals(name))
			return toObject(getFolderName());
		return null;
	}

	@Override
	public void setPropertyValue(String name, Object value)
	{
		// The value must be a FolderName or null; any other type makes the cast throw
		// ClassCastException.
		if (PROP_FOLDER_NAME.equals(name))
			setFolderName((FolderName)value);
	}

	//
	// -- Static fields -------------------------
	//
	private static final String PROP_FOLDER_NAME = "folderName";

	private static final String[] PROPERTY_NAMES = new String[] 
		{ 
			PROP_FOLDER_NAME, 
		};

	/**
	 * Holds one null category for the single property, in step with PROPERTY_NAMES and
	 * PROPERTY_CLASSES.
	 */
	private static final String[] PROPERTY_CATEGORIES = new String[1];

	private static final Class<?>[] PROPERTY_CLASSES = new Class[] 
		{
			FolderName.class,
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
