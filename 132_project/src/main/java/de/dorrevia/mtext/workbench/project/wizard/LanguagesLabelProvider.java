/*
 * Labels viewer elements with their project name, and every element must be an IProject, otherwise
 * the cast throws.
 */
package de.dorrevia.mtext.workbench.project.wizard;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.LabelProvider;

/**
 * @see org.eclipse.jface.viewers.ILabelProvider
 */
public class LanguagesLabelProvider extends LabelProvider {
	/*
	 * Overrides method from LabelProvider
	 */
	public String getText(Object element) {
		IProject temp = (IProject) element;
		return temp.getName();
	}
}
