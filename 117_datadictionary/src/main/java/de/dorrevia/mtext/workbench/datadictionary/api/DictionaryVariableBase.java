package de.dorrevia.mtext.workbench.datadictionary.api;

import de.dorrevia.mtext.editor.model.VariableName;

import org.eclipse.core.resources.IFile;

/**
 * Base class for all variables defined within a data dictionary.
 */
public class DictionaryVariableBase implements Comparable
{
	// Name of this variable
	private final VariableName mName;

	// Definition file of this variable.
	private final IFile mDefinitionFile;

	// Description of this variable
	private String mDescription;

	public DictionaryVariableBase(String name, IFile definitionFile, String description)
	{
		// Builds the VariableName from the plain name before delegating.
		this(VariableName.newVariableName(name, ""), definitionFile, description);
	}

	public DictionaryVariableBase(VariableName name, IFile definitionFile, String description)
	{
		mName = name;
		mDefinitionFile = definitionFile;
		// A null description is stored as an empty string; only setDescription can store null.
		mDescription = description == null ? "" : description;
	}

	/**
	 * Get the name of this variable.
	 *
	 * @return The variable name.
	 */
	public VariableName getName()
	{
		return mName;
	}

	/**
	 * Get the description text of this variable.
	 *
	 * @return The description text.
	 */
	public String getDescription()
	{
		return mDescription;
	}
	
	/**
	 * Set the description text.
	 *
	 * @param description The new description.
	 */
	public void setDescription(String description)
	{
		mDescription = description;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object o)
	{
		// The names comparison does not work within the IDE because the variables may be defined in different files
		// over the complete workspace; so we have to use the definition file if both definitions are
		// located in the same file
		if (mDefinitionFile != null && mDefinitionFile.equals(((DictionaryVariableBase) o).getDefinitionFile()))
			return mName.compareTo(((DictionaryVariableBase) o).getName());

		// Reached only when the definition files differ or are unset. Variables A and B both from
		// file x are ordered by name above; the same name from files x and y gives -1 in both
		// directions.
		int cmp = mName.compareTo(((DictionaryVariableBase) o).getName());

		// Value 0 indicates that both names are equal; but the definition files are different. Since 0 would indicate
		// that both variable definitions are the same we have to return -1 which could be seen as if the two occurences
		// are ordered in this way when they are sorted for output purposes.
		// For the equals check the result does not matter.
		if (cmp == 0)
			return -1;

		return cmp;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mName == null) ? 0 : mName.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj)
	{
		// Equality follows compareTo, so two variables are equal exactly when they share a
		// non-null definition file and their names compare as equal.
		return compareTo(obj) == 0;
	}

	/**
	 * Get the definition file of this variable.
	 *
	 * @return The IFile representing the dictionary file that contains this variable definition.
	 */
	public IFile getDefinitionFile()
	{
		return mDefinitionFile;
	}
}
