/*
 * Describes a file property limited to output-settings workbench resources, and adds a validator
 * that accepts only paths of files that exist in the workspace. The base factory builds the
 * FileDialogPropertyDescriptor, and this override attaches the validator. The validator parses the
 * string value as a DocumentName and resolves a relative name against the base folder from
 * BaseContext.checkBase(null). It then maps the name to a workspace file. A null value passes, and
 * a missing file yields a formatted error that includes the entered value.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.property.FileDialogPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * Creates a property descriptor for the output settings file property.
 */
public class OutputSettingsFileDialogPropertyDescriptorFactory extends FileDialogPropertyDescriptorFactory
{
	private static final String ERROR_MSG_KEY = "OutputSettingsFileDialogPropertyDescriptorFactory.FILE_NOT_FOUND"; //$NON-NLS-1$

	/**
	 * Constructor.
	 */
	public OutputSettingsFileDialogPropertyDescriptorFactory()
	{
		// Restricts the file dialog to the TONIC_OUTPUT_SETTINGS resource type. The boolean flags
		// are passed on unchanged to FileDialogPropertyDescriptorFactory.
		super(true, new WorkbenchResourceType[] { WorkbenchResourceType.TONIC_OUTPUT_SETTINGS }, true, true, false);
	}

	/**
	 * Overwrites the method of the base class and adds a validation that only paths of existing files are accepted in the property editor.
	 */
	@Override
	public IPropertyDescriptor createPropertyDescriptor(Object model, Property id, String displayName)
	{
		// Assumes the base factory returns a FileDialogPropertyDescriptor; anything else makes
		// this cast throw.
		FileDialogPropertyDescriptor propDescriptor = (FileDialogPropertyDescriptor) super.createPropertyDescriptor(model, id, displayName);
		propDescriptor.setValidator(new ICellEditorValidator()
		{
			public String isValid(Object value)
			{
				if (value != null)
				{
					// A non-null value must be a String, or the cast throws ClassCastException.
					DocumentName documentName = DocumentName.fromPath((String) value);
					if (documentName.isAbsolute() == false)
					{
						// A relative value such as "settings/out" is taken as lying under the base
						// folder.
						FolderName base = BaseContext.checkBase(null);
						documentName = new DocumentName(base, (String) value);
					}
					IFile file = WorkspaceResourceUtils.getFile(PathUtil.fromDocumentName(documentName, null));
					// Under the ICellEditorValidator contract, null means valid and a string is
					// the error message shown.
					return (file == null || !file.exists()) ? Messages.format(ERROR_MSG_KEY, value) : null;
				}
				return null;
			}

		});
		return propDescriptor;
	}
}
