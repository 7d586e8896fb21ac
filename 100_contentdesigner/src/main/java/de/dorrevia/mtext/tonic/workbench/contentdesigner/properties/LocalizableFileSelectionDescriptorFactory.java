/*
 * Builds property descriptors for a localizable file path, meaning one path value per translation.
 * The main descriptor's cell editor opens a translation dialog. For each translation that dialog
 * gets its cell editors from a factory that reuses a FileDialogPropertyDescriptorFactory, so every
 * language value is edited with the same file-selection editor. The five-flag constructor builds
 * that file factory itself, and the other constructor accepts one supplied by the caller.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.LocalizableTranslationPropertyDialog;
import de.dorrevia.mtext.tonic.workbench.common.properties.LocalizablePropertyCellEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.LocalizablePropertyDescriptor;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.IFileDialogFilter;
import de.dorrevia.mtext.workbench.common.property.FileDialogCellEditor;
import de.dorrevia.mtext.workbench.common.property.FileDialogPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.ICellEditorFactory;
import de.dorrevia.mtext.workbench.common.property.IResultDialog;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class LocalizableFileSelectionDescriptorFactory extends LocalizablePropertyDescriptorFactory
{
	public LocalizableFileSelectionDescriptorFactory(boolean allowEmptyPath,
		WorkbenchResourceType[] allowedResourceTypes, boolean allowContentDesigner,
		boolean resourceFileName, boolean allowRelativePath)
	{
		this(new LocalizableFileDialogPropertyDescriptorFactory(allowEmptyPath, allowedResourceTypes, 
			allowContentDesigner, resourceFileName, allowRelativePath));
	}

	public LocalizableFileSelectionDescriptorFactory(FileDialogPropertyDescriptorFactory factory)
	{
		super(-1);

		mFileDialogFactory = factory;
	}

	/**
	 * Differs from its parent factory only in the cell editor it returns: a FileDialogCellEditor
	 * whose focus goes to its button when one exists.
	 */
	static class LocalizableFileDialogPropertyDescriptorFactory extends FileDialogPropertyDescriptorFactory
	{		
		public LocalizableFileDialogPropertyDescriptorFactory(boolean allowEmptyPath,
			WorkbenchResourceType[] allowedResourceTypes, boolean allowContentDesigner, 
			boolean resourceFileName, boolean allowRelativePath)
		{
			super(allowEmptyPath, allowedResourceTypes, allowContentDesigner, resourceFileName, allowRelativePath);
		}

		protected FileDialogPropertyDescriptor createPropertyDescriptor(Object id,
			String displayName, boolean allowEmptyPath,
			WorkbenchResourceType[] allowedWorkbenchResourceTypes, boolean useMTextFormattPath,
			boolean resourceFileName, boolean allowRelativePath, IFileDialogFilter selectionFilter)
		{
			return new FileDialogPropertyDescriptor(id, 
				displayName, allowEmptyPath, allowedWorkbenchResourceTypes,  useMTextFormattPath, 
				resourceFileName, allowRelativePath, selectionFilter)
			{
				public CellEditor createPropertyEditor(Composite parent)
				{
					CellEditor dialogCellEditor = new FileDialogCellEditor(parent, 
						mAllowedWorkbenchResourceTypes, mUseMTextFormattPath, mResourceFileName, mAllowRelativePath, 
						mMultiplePages, selectionFilter) 
						{
							protected void doSetFocus()
							{
								// With no button yet, focus falls back to the default
								// FileDialogCellEditor behaviour.
								if (mButton != null)
									mButton.setFocus();
								else
									super.doSetFocus();
							}						
						};
					// Copies the descriptor's validator onto the editor only when one is set, so
					// without a validator the editor accepts any value.
					if (getValidator() != null)
						dialogCellEditor.setValidator(getValidator());
					return dialogCellEditor;
				}
			};
		}
	}
	
	/**
	 * The returned descriptor's cell editor opens a LocalizableTranslationPropertyDialog on the
	 * current Localizable value. That dialog is given the file-editor factory built for the same
	 * id and display name.
	 */
	protected IPropertyDescriptor getPropertyDescriptor(Property id, String displayName, IProject project)
	{
		return new LocalizablePropertyDescriptor(id, displayName, project, getMaxLength())
			{
				public CellEditor createPropertyEditor(Composite parent)
				{
					return new LocalizablePropertyCellEditor(parent, project,
						LocalizableFileSelectionDescriptorFactory.this.getMaxLength())
						{
							protected IResultDialog getCellEditorDialog(Control parentControl)
								throws Exception
							{
								return new LocalizableTranslationPropertyDialog(
									parentControl.getShell(), mCurrentProject, (Localizable)doGetValue(), false, 
										createCellEditorFactory(id, displayName));
							}
						};
				}
			};
	}
	
	private ICellEditorFactory createCellEditorFactory(final Property id,
		final String displayName)
	{
		// Wir nutzen unseren bereits implementierten FileDialogCellEditor, bauen
		// also wieder einen PropertyDescriptor.
		return new ICellEditorFactory() 
		{
			public CellEditor createCellEditor(Composite parent)
			{
				// The descriptor is created with a null model for each requested editor, and only
				// its cell editor is used.
				return mFileDialogFactory.createPropertyDescriptor(null,
					id, displayName).createPropertyEditor(parent);
			}
		};
	}

	private final FileDialogPropertyDescriptorFactory mFileDialogFactory;
}
