/*
 * Carries the options a cell editor factory may read: the project for editors that need one, such
 * as the numbering pattern editor, and flags for relative and empty values used by the unit value
 * factory. The project and the empty-value flag can be changed after construction; the relative
 * flag cannot.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.factories;

import org.eclipse.core.resources.IProject;

public class CellEditorFactorySettings {
	private IProject mProject;
	private boolean mAllowEmptyValue;
	private boolean mAllowRelative;

	public CellEditorFactorySettings(final IProject project, boolean allowEmptyValue, boolean allowRelative) {
		super();
		
		mProject = project;
		mAllowEmptyValue = allowEmptyValue;
		mAllowRelative = allowRelative;
	}
	
	public IProject getProject() {
		return mProject;
	}
	
	public void setProject(IProject project) {
		this.mProject = project;
	}
	
	public boolean isAllowEmptyValue() {
		return mAllowEmptyValue;
	}

	public boolean isAllowRelative() {
		return mAllowRelative;
	}

	public void setAllowEmptyValue(boolean allowEmptyValue) {
		this.mAllowEmptyValue = allowEmptyValue;
	}
}
