package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.InsertActionHelper;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ModelObject;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.IFileDialogFilter;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * Choice property descriptor factory to choose a model file as dialog.
 */
public class ModelDialogPropertyDescriptorFactory extends FileDialogPropertyDescriptorFactory {
	/**
	 * Set only for the duration of createPropertyDescriptor and null otherwise, so getFilter
	 * returns null outside that call. Because the filter lives in a field, calls must not overlap.
	 */
	private IFileDialogFilter mFilter;

	/**
	 * Creates a new factory instance.
	 * 
	 * @param isDefault
	 *            <code>true</code> if the property is considered as a defaulted
	 *            property
	 * @param allowedResourceTypes
	 *            array of allowed resource types
	 * @param createMTextPath
	 *            <code>true</code> if path information should be stored in accordance
	 *            with the virtual IResource path like
	 *            '/ProjectName/FolderName/ResourceName.ext'
	 * @param storeResourcePlainName
	 *            <code>true</code> if name of the selected resource should be stored
	 *            without any additional path information (export path
	 *            information)
	 * @param allowRelativePath
	 *            <code>true</code> if relative paths are allowed. If
	 *            <code>false</code> is specified (and no pattern is activated)
	 *            then only paths starting with the resource name will be
	 *            allowed
	 */
	public ModelDialogPropertyDescriptorFactory(final boolean isDefault, final WorkbenchResourceType[] allowedResourceTypes,
			final boolean createMTextPath, final boolean storeResourcePlainName, final boolean allowRelativePath) {
		super(isDefault, allowedResourceTypes, createMTextPath, storeResourcePlainName, allowRelativePath);
	}

	@Override
	protected IFileDialogFilter getFilter() {
		return mFilter;
	}

	@Override
	public IPropertyDescriptor createPropertyDescriptor(final Object model, final Property id, final String displayName) {
		// Cleared first so a model with no allowed type does not inherit the filter from an
		// earlier call.
		mFilter = null;
		Class allowedModelType = null;
		if (model instanceof ModelObject) {
			final ModelObject modelObject = (ModelObject) model;
			final Element element = modelObject.getElement();
			// For model objects, the element's own class is the only allowed model type.
			allowedModelType = element.getClass();
		} else if (model instanceof PartRef) {
			// A PartRef is itself the element; its allowed type is derived by
			// ContentDesignerUtils.
			final Element element = (Element) model;
			allowedModelType = ContentDesignerUtils.getAllowedModelType(element);
		}
		if (allowedModelType != null) {
			final List<Class> allowedModelTypes = Arrays.asList(allowedModelType);
			// Requires an active editor with a file. That file's project, not the model's, scopes
			// the filter.
			final IFile editorFile = EclipseUtils.getActiveEditorFile();
			final IProject project = editorFile.getProject();
			mFilter = InsertActionHelper.createModelDialogFilter(project, allowedModelTypes);
		}

		// The superclass reads the filter through getFilter during this call, so mFilter must be
		// set before it.
		final IPropertyDescriptor result = super.createPropertyDescriptor(model, id, displayName);
		mFilter = null;
		return result;
	}
}
