package de.dorrevia.mtext.workbench.datadictionary;

import de.dorrevia.mtext.workbench.datadictionary.api.DictionaryVariableBase;
import de.dorrevia.mtext.workbench.datadictionary.indexer.VariableOccurrence;

import java.io.IOException;
import java.util.List;
import java.util.SortedSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * Removals are only staged by the prepareRemove methods. They take effect on flush.
 */
public interface IVariableIndex {
	
	/**
	 * Remove all variable indexes for the file filePath from the data dictionary when data dictionary changes
	 * are flushed
	 * 
	 * @param filePath File to be removed
	 */
	void prepareRemoveFile(IFile filePath);
	
	/**
	 * Remove a variable definition from the data dictionary when data dictionary changes
	 * are flushed
	 *         
	 * @param var Variable definition to be removed
	 */
	void prepareAddVariable(DictionaryVariableBase var);

	void prepareRemoveVariable(DictionaryVariableBase var);

	void prepareAddVariableOccurrence(IFile occFile, String varName, int line, int position);
	
	/**
	 * Apply all prepared changes to the data dictionary
	 */
	void flush();
	
	SortedSet<DictionaryVariableBase> getProjectVariables(IProject project);
	
	/**
	 * Adds the found variables to the caller's list rather than returning a new one.
	 */
	int getVariablesInFile(IFile file, List<DictionaryVariableBase> result);
	
	DictionaryVariableBase findVariableDefinition(IFile file) throws IOException;
	
	/**
	 * Scan data dictionary for occurrences of variable
	 *  
	 * @param project Project to search in
	 * @param variableName Variable to search for
	 * @param result Receives the found occurrences
	 */
	int getVariableOccurrences(IProject project, String variableName, List<VariableOccurrence> result);

	boolean isNew();
}
