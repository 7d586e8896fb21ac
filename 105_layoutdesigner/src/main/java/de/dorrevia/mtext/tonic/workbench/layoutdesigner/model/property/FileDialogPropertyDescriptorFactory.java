/*
 * Builds FileDialogPropertyDescriptor instances from settings fixed when the factory is
 * constructed. Every descriptor made by one instance shares those settings. Subclasses can supply
 * a dialog filter by overriding getFilter, which returns null by default.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.property;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutAdditionalProperties;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.IFileDialogFilter;
import de.dorrevia.mtext.workbench.common.property.FileDialogPropertyDescriptor;

import org.eclipse.ui.views.properties.PropertyDescriptor;

public class FileDialogPropertyDescriptorFactory implements IPropertyDescriptorFactory {

    private boolean mIsDefault;
    private WorkbenchResourceType[] mAllowedResourceTypes;
    private boolean mMTextPath;
    private boolean mResourceFileName;
    private boolean mAllowRelativePath;

    public FileDialogPropertyDescriptorFactory(boolean isDefault, WorkbenchResourceType[] allowedResourceTypes, boolean mtextPath, boolean resourceFileName, boolean allowRelativePath) {
        mIsDefault = isDefault;
        mAllowedResourceTypes = allowedResourceTypes;
        mMTextPath = mtextPath;
        mResourceFileName = resourceFileName;
        mAllowRelativePath = allowRelativePath;

    }

    public PropertyDescriptor createPropertyDescriptor(BasicModel model, Property id, String displayName) {

        IFileDialogFilter filter = getFilter();
        // The second-to-last flag is false only when the property is
        // PageLayoutAdditionalProperties.BACKGROUND_IMAGE, compared by identity, and true for
        // every other property.
        FileDialogPropertyDescriptor filePropertyDescriptor = new FileDialogPropertyDescriptor(id, displayName, mIsDefault, mAllowedResourceTypes, mMTextPath,
                mResourceFileName, mAllowRelativePath, !(id == PageLayoutAdditionalProperties.BACKGROUND_IMAGE), filter);

        return filePropertyDescriptor;
    }

    /**
     * @return the filter
     */
    protected IFileDialogFilter getFilter() {
        // Null passes no filter to the descriptor; override this to supply one.
        return null;
    }

}
