package de.dorrevia.mtext.workbench.templatedesigner.editor.components;

import de.dorrevia.mtext.workbench.templatedesigner.model.UsesObject;

/**
 * Simple interface which allows to test if an alias to be used for a data model is valid.
 * This means that it may not already be used by a different alias.
 */
public interface IDataModelAliasValidator
{
	/**
	 * The method checks if the passed alias which is supposed to be assigned to the data 
	 * model passed together with the UsesObject may be used. This means that the passed alias 
	 * must not be used by another data model. Note that the method must return true for the
	 * alias currently assigned to the entry.
	 * 
	 * @param newAlias The new alias which should be checked.
	 * @param owningObject The object which uses the model to be reassigned.
	 * @return true if the new alias may be assigned to this model, false if not. 
	 */
	public boolean validateAlias(String newAlias, UsesObject owningObject);
}
