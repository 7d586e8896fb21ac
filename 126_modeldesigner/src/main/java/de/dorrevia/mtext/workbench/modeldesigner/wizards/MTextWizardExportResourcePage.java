package de.dorrevia.mtext.workbench.modeldesigner.wizards;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.dialogs.WizardExportResourcesPage;

/**
 * Resource selection page that works on the workbench resources of the given types only: the
 * selected resources are the checked files of these types, and only their names count as
 * exportable when resources are selected by type.
 */
public abstract class MTextWizardExportResourcePage extends WizardExportResourcesPage
{
    private final Set<WorkbenchResourceType> mResourceTypes;

    protected MTextWizardExportResourcePage(String pageName, IStructuredSelection selection,
        Set<WorkbenchResourceType> resourceTypes)
    {
        super(pageName, selection);
        mResourceTypes = resourceTypes;
    }

    /**
     * The checked files of the page's resource types.
     */
    @Override
    public List<IFile> getSelectedResources()
    {
        List<IFile> result = new ArrayList<IFile>();
        Iterator<?> it = getSelectedResourcesIterator();
        while (it.hasNext())
        {
            Object resource = it.next();
            if (resource instanceof IFile && isOfResourceType((IFile) resource))
            {
                result.add((IFile) resource);
            }
        }
        return result;
    }

    @Override
    protected boolean hasExportableExtension(String resourceName)
    {
        int idx = resourceName.lastIndexOf('.');
        String suffix = idx < 0 ? "" : resourceName.substring(idx + 1);
        return contains(mResourceTypes, WorkbenchResourceType.getResourceType(resourceName, suffix));
    }

    private boolean isOfResourceType(IFile file)
    {
        return contains(mResourceTypes, WorkbenchResourceType.getResourceType(file));
    }

    private static boolean contains(Collection<WorkbenchResourceType> types, WorkbenchResourceType type)
    {
        return types == null || types.contains(type);
    }
}
