/*
 * Supplies Eclipse Properties view sources for workspace resources. Files classified as MODEL or
 * DOCUMENT get a ModelResourcePropertySource, other files get a FilePropertySource, projects get a
 * ProjectResourcePropertySource, and any other resource gets a generic ResourcePropertySource.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.ui.views.properties.FilePropertySource;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.ResourcePropertySource;

public class ModelPropertiesAdapterFactory
    implements IAdapterFactory
{

    @Override
    public Object getAdapter(Object object, Class adapter)
    {
        WorkbenchResourceType resource;
        // If the object already is the requested type, it is returned unchanged and no wrapper is
        // built.
        if (adapter.isInstance(object)) return object;
        if ((adapter == IPropertySource.class) && (object instanceof IResource))
        {
            IResource r = (IResource) object;
            if (r.getType() == IResource.FILE) 
            {
                IFile file = (IFile) object;
                resource = WorkbenchResourceType.getResourceType(file);
                if(WorkbenchResourceType.MODEL.equals(resource) ||
                   WorkbenchResourceType.DOCUMENT.equals(resource))
                {
                    return new ModelResourcePropertySource(file);
                }
                return new FilePropertySource( (IFile)object );
            }
            else if (r.getType() == IResource.PROJECT) 
            {
                return new ProjectResourcePropertySource(r);
            }
            return new ResourcePropertySource( (IResource)object );
        }
        // Any other adapter type, or an object that is not a resource, yields null, meaning no
        // adapter.
        return null;
    }

    @Override
    public Class[] getAdapterList()
    {
        // Only IPropertySource is declared, matching the single type getAdapter builds.
        return new Class[] { IPropertySource.class };
    }

}
