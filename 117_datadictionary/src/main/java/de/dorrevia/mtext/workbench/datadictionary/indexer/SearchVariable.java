package de.dorrevia.mtext.workbench.datadictionary.indexer;

import de.dorrevia.mtext.editor.model.VariableName;

import org.eclipse.core.resources.IProject;

/**
 * Variables for searching.
 *
 */
public class SearchVariable {

	// name of the variable
	private final VariableName mName;

	// project of the variable
	private final IProject mProject;

	/**
	 * Constructor.
	 * 
	 * @param name variable name.
	 * @param project project.
	 */
	public SearchVariable(String name, IProject project) {
		// Plain string names are wrapped with VariableName.newVariableName, so both constructors
		// store a VariableName.
		this(VariableName.newVariableName(name, ""), project); //$NON-NLS-1$
	}
	
	/**
	 * Constructor.
	 * 
	 * @param name variable name.
	 * @param project project.
	 */
	public SearchVariable(VariableName name, IProject project) {
		mName = name;
		mProject = project;
	}

	/**
	 * @return the name
	 */
	public VariableName getName() {
		return mName;
	}

	/**
	 * @return the project
	 */
	public IProject getProject() {
		return mProject;
	}
}
