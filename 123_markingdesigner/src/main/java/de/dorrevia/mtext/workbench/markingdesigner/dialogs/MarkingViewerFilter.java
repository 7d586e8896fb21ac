/*
 * Keeps in a JFace viewer only elements that are extension owners, configurations, marking
 * configuration wrappers or marking wrappers, including their subtypes; every other element is
 * hidden.
 */
package de.dorrevia.mtext.workbench.markingdesigner.dialogs;

import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractExtensionOwner;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingConfigurationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingWrapper;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class MarkingViewerFilter extends ViewerFilter
{
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element)
	{
		// instanceof is false for null, so a null element is hidden.
		if (element instanceof AbstractExtensionOwner || element instanceof Configuration ||
			element instanceof MarkingConfigurationWrapper || element instanceof MarkingWrapper)
		{
			return true;
		}
		
		return false;
	}

}
