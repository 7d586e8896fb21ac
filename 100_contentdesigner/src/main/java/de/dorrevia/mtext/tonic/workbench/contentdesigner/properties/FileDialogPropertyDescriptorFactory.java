/*
 * Creates FileDialogPropertyDescriptor instances from settings fixed at construction: the default
 * flag, the allowed resource types and the path-related flags. The public factory method fetches a
 * filter from getFilter and hands everything to the protected createPropertyDescriptor. Both are
 * hooks a subclass can override to supply a filter or a different descriptor type. The model
 * argument is not used.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.IFileDialogFilter;
import de.dorrevia.mtext.workbench.common.property.FileDialogPropertyDescriptor;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class FileDialogPropertyDescriptorFactory implements IPropertyDescriptorFactory
  {
    private boolean mIsDefault;
    private WorkbenchResourceType[] mAllowedResourceTypes;
    private boolean mMTextPath;
    private boolean mResourceFileName;
    private boolean mAllowRelativePath;

    public FileDialogPropertyDescriptorFactory(boolean isDefault, WorkbenchResourceType[] allowedResourceTypes, boolean mtextPath, boolean resourceFileName,
        boolean allowRelativePath)
      {
        mIsDefault = isDefault;
        mAllowedResourceTypes = allowedResourceTypes;
        mMTextPath = mtextPath;
        mResourceFileName = resourceFileName;
        mAllowRelativePath = allowRelativePath;
      }

    @Override
    public IPropertyDescriptor createPropertyDescriptor(Object model, Property id, String label)
      {
        // The filter is requested anew for each descriptor, so an override can return one that
        // depends on current state.
        IFileDialogFilter filter = getFilter();
        return createPropertyDescriptor(id, label, mIsDefault, mAllowedResourceTypes, mMTextPath, mResourceFileName, mAllowRelativePath, filter);
      }

    /**
     * Receives every setting as an argument instead of reading the fields, so an override sees
     * exactly what the caller passed.
     */
    protected FileDialogPropertyDescriptor createPropertyDescriptor(Object id, String label, boolean isDefault,
        WorkbenchResourceType[] allowedWorkbenchResourceTypes, boolean mtextPath, boolean resourceFileName, boolean allowRelativePath,
        IFileDialogFilter filter)
      {
        return new FileDialogPropertyDescriptor(id, label, isDefault, allowedWorkbenchResourceTypes, mtextPath, resourceFileName, allowRelativePath, filter);
      }

    protected IFileDialogFilter getFilter()
      {
        // The base factory supplies no filter.
        return null;
      }
  }
