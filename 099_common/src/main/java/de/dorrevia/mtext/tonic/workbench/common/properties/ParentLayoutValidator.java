/*
 * Validates a parent page layout path for a cell editor. It loads the resource through the active
 * editor's loader context, maps it to a workspace file and asks the filter to accept it, choosing
 * the accept variant by the filter's runtime type. It returns an error message or null; an empty
 * value, a missing loader or a null resource all count as valid.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.internal.Workbench;

public class ParentLayoutValidator implements ICellEditorValidator
{
    private AbstractParentLayoutReportingFileFilter mFilter;
    /**
     * Region names of the child layout; null turns off the duplicate-name check.
     */
    private List<String> mChildRegionNames;
    private PageLayouts mPageLayouts;

    public ParentLayoutValidator(AbstractParentLayoutReportingFileFilter filter, PageLayouts pageLayouts)
    {
        mFilter = filter;
        mPageLayouts = pageLayouts;
        mChildRegionNames = null;

    }

    public ParentLayoutValidator(AbstractParentLayoutReportingFileFilter filter)
    {
        mFilter = filter;
        mPageLayouts = null;
        mChildRegionNames = null;
    }

    /**
     * This constructor leaves mPageLayouts at its default null.
     */
    public ParentLayoutValidator(AbstractParentLayoutReportingFileFilter filter, List<String> childRegionNames)
    {
        mFilter = filter;
        mChildRegionNames = childRegionNames;
    }

    @Override
    public String isValid(Object value)
    {
        if (value != null && !value.equals(""))
        {
            ResourceLoaderContext loader = ResourceLoaderHelper.getResourceLoaderContext(getActiveInput());
            if (loader != null)
            {
                Resource resource = null;
                try
                {
                    // A non-empty value must be a String; load failures return the loader's own
                    // message.
                    resource = loader.loadResource(null, DocumentName.fromPath((String) value));
                }
                catch (ResourceLoaderException e)
                {
                    return e.getLocalizedMessage();
                }
                if (resource != null)
                {
                    IWorkspace workspace = ResourcesPlugin.getWorkspace();
                    String resourcePath = PathUtil.toWorkspacePath(resource.getName().getFullName());
                    IPath location = Path.fromOSString(resourcePath);
                    IFile resourceFile = workspace.getRoot().getFile(location);

                    boolean accepted = true;
                    ArrayList<String> childRegionNames = null;
                    if (mChildRegionNames != null)
                    {
                        // Copied because ParentLayoutFileFilter appends parent region names to the
                        // list it receives; without the copy, names from one check would count as
                        // duplicates in the next.
                        childRegionNames = new ArrayList<String>(mChildRegionNames);
                    }
                    // ParentLayoutFileFilter is tested first; a filter that is neither type falls
                    // back to the one-argument accept.
                    if (mFilter instanceof ParentLayoutFileFilter)
                    {
                        accepted = ((ParentLayoutFileFilter) mFilter).accept(resourceFile, childRegionNames);
                    }
                    else if (mFilter instanceof ParentLayoutsFileFilter)
                    {
                        accepted = ((ParentLayoutsFileFilter) mFilter).accept(resourceFile, mPageLayouts);
                    }
                    else
                    {
                        accepted = mFilter.accept(resourceFile);
                    }
                    if (!accepted)
                    {
                        // The message names the checked value, not which rule rejected it.
                        return Messages.format("ParentLayoutValidator.FILTER_NOT_ACCEPTED", value);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Assumes an active window, page and editor exist; a null at any step would throw here.
     */
    public IEditorInput getActiveInput()
    {
        IWorkbenchPage activePage = Workbench.getInstance().getActiveWorkbenchWindow().getActivePage();
        IEditorInput input = activePage.getActiveEditor().getEditorInput();
        return input;
    }

}
