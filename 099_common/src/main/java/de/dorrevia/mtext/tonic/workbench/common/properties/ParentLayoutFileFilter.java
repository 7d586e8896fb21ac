/*
 * Decides whether a page layout file may become the parent of the layout open in the active
 * editor. A candidate must not be a .pageLayouts file and must pass the base filter. Its chain of
 * parent references, loaded one layout at a time, must never lead back to the current file or
 * repeat a file. When child region names are given, no layout in the chain may repeat a region
 * name already present. Load failures reject the candidate and, while reporting is on, are stored
 * once as messages; the visited set is shared state that is reset on each check.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayoutRegionFilterOptions;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.part.FileEditorInput;

public class ParentLayoutFileFilter extends AbstractParentLayoutReportingFileFilter
{
    private static final String PAGE_LAYOUTS_EXTENSION = "pageLayouts";

    /**
     * Files seen in the chain being checked; cleared at the start of each candidate's check, so it
     * never mixes chains.
     */
    private final Set<IFile> mVisitedParents = new HashSet<>();

    public ParentLayoutFileFilter()
    {
        super(EclipseUtils.getCurrentProject(), new WorkbenchResourceType[] { WorkbenchResourceType.PAGE_LAYOUT });
    }

    public boolean accept(IFile file, List<String> childRegionNames)
    {
        // Files without an extension fall through to the final false, as do pageLayouts files.
        if (file.getFileExtension() != null && !file.getFileExtension().equals(PAGE_LAYOUTS_EXTENSION))
        {

            IEditorInput input = getActiveInput();
            // The active editor input must be a FileEditorInput, as it is cast without a check.
            IFile currentFile = ((FileEditorInput) input).getFile();
            boolean accepted = super.accept(file);
            if (accepted)
            {
                return checkParentChain(file, currentFile, childRegionNames);
            }
            return accepted;
        }
        return false;
    }

    @Override
    public boolean accept(IFile file)
    {
        // A null name list turns the region-name check off.
        return accept(file, null);
    }

    private boolean checkParentChain(IFile file, IFile currentFile, List<String> childRegionNames)
    {
        // Choosing the edited file as its own parent is rejected at once.
        if (file.equals(currentFile))
        {
            return false;
        }
        else
        {
            Resource resource = null;
            PageLayout parentLayout = null;
            mVisitedParents.clear();
            // The candidate counts as visited, so a chain returning to it stops: a candidate B
            // whose parent C points back to B is rejected.
            mVisitedParents.add(file);
            try
            {
                resource = loadResource(DocumentName.fromPath(PathUtil.toMTextPath(file.getFullPath(), false)));
                parentLayout = loadPageLayout(resource);
                if (hasDuplicatedName(childRegionNames, parentLayout))
                {
                    return false;
                }
            }
            catch (InvalidFolderNameException | ResourceLoaderException e)
            {
                // Identical messages, such as the same broken parent reached from several
                // candidates, are stored only once.
                if (mReportExceptions)
                {
                    String message = MessageFormat.format(Messages.getString("ParentLayoutFileFilter.OpenErrorMessage"), file.getFullPath(), e.getLocalizedMessage());
                    if (!mExceptionMessagesList.contains(message))
                    {
                        mExceptionMessagesList.add(message);
                    }
                }
                return false;
            }

            // A file that loads without a page layout is accepted and ends the chain.
            if (resource != null && parentLayout != null)
            {
                if (parentLayout.getParentRef() != null)
                {
                    return checkParentChain(parentLayout.getParentRef(), currentFile, childRegionNames);

                }
            }
        }
        return true;
    }

    /**
     * Checks if the parent page layout contains a region with the same name as one contained in the list. Region
     * names not yet in the list are added to it.
     * 
     * @param childRegionNames list in which the region names of the child page layout file are stored
     * @param parentLayout the parent page layout
     * @return true if the same region names exists else false
     */
    private boolean hasDuplicatedName(List<String> childRegionNames, PageLayout parentLayout)
    {

        // Reset on each call, so the flag reflects only the layout checked last; a duplicate
        // returns at once, so a true value is kept.
        mCreatesDuplicities = false;

        // Mutates the list by appending parent names, so the grandparent is compared with both the
        // child's and the parent's names. With child [header] and parent regions [body, header],
        // body is added and header is the duplicate.
        if (childRegionNames != null && !childRegionNames.isEmpty())
        {
            Region[] parentRegions = parentLayout.getRegions(new PageLayoutRegionFilterOptions(
                new PageLayoutRegionFilterOptions.RegionFilterOptions[] { PageLayoutRegionFilterOptions.RegionFilterOptions.ALL }));
            for (Region region : parentRegions)
            {
                String name = region.getName();
                if (childRegionNames.contains(name))
                {
                    mCreatesDuplicities = true;
                    return true;
                }
                else
                {
                    childRegionNames.add(name);
                }
            }
            return false;
        }
        return false;

    }

    private boolean checkParentChain(String parentRef, IFile currentFile, List<String> childRegionNames)
    {
        Resource resource = null;
        PageLayout parentLayout = null;
        try
        {
            resource = loadResource(DocumentName.fromPath(parentRef));
            parentLayout = loadPageLayout(resource);
            if (hasDuplicatedName(childRegionNames, parentLayout))
            {
                return false;
            }
        }
        catch (InvalidFolderNameException | ResourceLoaderException e)
        {
            if (mReportExceptions)
            {
                String message = MessageFormat.format(Messages.getString("ParentLayoutFileFilter.OpenErrorMessage"), parentRef, e.getLocalizedMessage());
                if (!mExceptionMessagesList.contains(message))
                {
                    mExceptionMessagesList.add(message);
                }
            }
            return false;
        }

        if (resource != null && parentLayout != null)
        {
            IWorkspace workspace = ResourcesPlugin.getWorkspace();
            // The loaded resource is mapped back to a workspace file so it can be compared with
            // the current file and the visited set.
            String resourcePath = PathUtil.toWorkspacePath(resource.getName().getFullName());
            IPath location = Path.fromOSString(resourcePath);
            IFile parentFile = workspace.getRoot().getFile(location);
            // add returns false for a file already in the chain, which stops cycles that never
            // touch the current file.
            if (currentFile.equals(parentFile) || !mVisitedParents.add(parentFile))
            {
                return false;
            }
            else
            {
                if (parentLayout.getParentRef() != null)
                {
                    return checkParentChain(parentLayout.getParentRef(), currentFile, childRegionNames);

                }
            }
        }
        return true;
    }

    protected PageLayout loadPageLayout(Resource resource) throws ResourceLoaderException
    {
        PageLayout pageLayout = null;
        // A null resource gives a null layout, which the chain checks treat as the end of the
        // chain.
        if (resource != null)
        {
            pageLayout = resource.getRepresentation(PageLayout.PAGE_LAYOUT);
        }
        return pageLayout;
    }

}
