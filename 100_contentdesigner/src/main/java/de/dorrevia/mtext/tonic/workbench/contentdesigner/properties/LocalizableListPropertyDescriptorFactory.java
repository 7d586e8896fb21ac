/*
 * Gives localizable list properties a descriptor whose cell editor is a
 * LocalizableListPropertyEditor bound to the current project.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.common.properties.LocalizableListPropertyEditor;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class LocalizableListPropertyDescriptorFactory extends LocalizablePropertyDescriptorFactory
{
	/**
	 * The project passed in is stored on the descriptor and handed to every editor it creates.
	 */
	protected IPropertyDescriptor getPropertyDescriptor(Property id, String displayName,
		IProject currentProject)
	{
		return new LocalizableListPropertyDescriptor(id, displayName, currentProject);
	}

	/**
	 * PropertyDescriptor, der einen LocalizableListPropertyEditor für das aktuelle Projekt erzeugt.
	 */
	private static class LocalizableListPropertyDescriptor extends PropertyDescriptor
	{
		/**
		 * The project may differ from one descriptor to the next, so it is kept per instance
		 * rather than shared.
		 */
		LocalizableListPropertyDescriptor(Object id, String displayName, IProject currentProject)
		{
			super(id, displayName);
			
			mCurrentProject = currentProject;
		}

		/**
		 * @see org.eclipse.ui.views.properties.PropertyDescriptor#createPropertyEditor(org.eclipse.swt.widgets.Composite)
		 */
		public CellEditor createPropertyEditor(Composite parent)
		{
			// Each call creates a new editor on the given parent composite.
			CellEditor editor = new LocalizableListPropertyEditor(parent, mCurrentProject);
			return editor;
		}
		
		private final IProject mCurrentProject;
	}

}
