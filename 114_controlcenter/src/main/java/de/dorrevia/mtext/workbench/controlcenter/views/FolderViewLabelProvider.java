/*
 * Supplies the text and icon that a JFace viewer shows for each folder-like element of the folder
 * view. Both getText and getImage test the element's type in a fixed order: content hub root,
 * project root, plain root folder, then ordinary folders. A folder named favourites gets its own
 * label and icon. Content hub folders get an icon that getContentHubFolderImage chooses from their
 * project type, git path and host, repository or branch flags. All custom icons come from one
 * static ImageRegistry filled at class load, and anything else falls back to the workbench's
 * shared images.
 */
package de.dorrevia.mtext.workbench.controlcenter.views;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.api.RootFolder;
import de.dorrevia.mtext.client.impl.activation.ContentHubFolderImpl;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitHostType;
import de.dorrevia.mtext.internalapi.activation.IContentHubRootFolder;
import de.dorrevia.mtext.internalapi.activation.IProjectRootFolder;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class FolderViewLabelProvider
        extends LabelProvider
{
    /**
     * Registry keys that are also message keys: the static block resolves each one through
     * Messages to the icon file path.
     */
    private static final String ROOT_ICON_NAME = "FolderView.rootfolder_icon"; //$NON-NLS-1$
    private static final String PROJECT_ROOT_ICON_NAME = "FolderView.project_rootfolder_icon"; //$NON-NLS-1$
    private static final String FAVOURITES_ROOT_ICON_NAME = "FolderView.favourites_rootfolder_icon"; //$NON-NLS-1$

    /**
     * Plugin-relative icon paths, each used both as the registry key and as the file loaded from
     * the controlcenter plugin.
     */
    private static final String CONTENTHUB_ROOT_ICON_NAME = "icons/contenthub_view/contentHub.gif"; //$NON-NLS-1$
    private static final String CONTENTHUB_LIBRARY_PROJECT_ICON_NAME = "icons/contenthub_view/libraryProject.png"; //$NON-NLS-1$
    private static final String CONTENTHUB_GITEA_HOST_ICON_NAME = "icons/contenthub_view/gitea.png"; //$NON-NLS-1$
    private static final String CONTENTHUB_GITHUB_HOST_ICON_NAME = "icons/contenthub_view/github.png"; //$NON-NLS-1$
    private static final String CONTENTHUB_GITLAB_HOST_ICON_NAME = "icons/contenthub_view/gitlab.png"; //$NON-NLS-1$
    private static final String CONTENTHUB_BITBUCKET_HOST_ICON_NAME = "icons/contenthub_view/bitbucket.png"; //$NON-NLS-1$
    private static final String CONTENTHUB_DEFAULT_HOST_ICON_NAME = "icons/contenthub_view/server.gif"; //$NON-NLS-1$
    private static final String CONTENTHUB_REPO_ICON_NAME = "icons/contenthub_view/repo.gif"; //$NON-NLS-1$
    private static final String CONTENTHUB_BRANCH_ICON_NAME = "icons/contenthub_view/branch.gif"; //$NON-NLS-1$

	/**
	 * Shared by every instance. The registry creates each image lazily on its first get and owns
	 * it, so callers must not dispose the images returned here. The no-argument constructor binds
	 * to the current thread's display, so this class has to load on the UI thread.
	 */
	private static ImageRegistry IMAGE_REGISTRY = new ImageRegistry();

    static
    {
        // ImageRegistry.put rejects a key that is already present, so every key in this block must
        // be distinct. The icon file is located relative to the Messages class.
        IMAGE_REGISTRY.put(ROOT_ICON_NAME,
                           ImageDescriptor.createFromFile(Messages.class,
                                                          Messages.getString(ROOT_ICON_NAME)));
        IMAGE_REGISTRY.put(PROJECT_ROOT_ICON_NAME,
                ImageDescriptor.createFromFile(Messages.class,
                                               Messages.getString(PROJECT_ROOT_ICON_NAME)));
        IMAGE_REGISTRY.put(FAVOURITES_ROOT_ICON_NAME,
                ImageDescriptor.createFromFile(Messages.class,
                                               Messages.getString(FAVOURITES_ROOT_ICON_NAME)));
        // Resolved inside the controlcenter plugin's bundle, looked up by its symbolic name.
        IMAGE_REGISTRY.put(CONTENTHUB_ROOT_ICON_NAME,
                   AbstractUIPlugin.imageDescriptorFromPlugin("de.dorrevia.mtext.workbench.controlcenter", CONTENTHUB_ROOT_ICON_NAME)); //$NON-NLS-1$
        IMAGE_REGISTRY.put(CONTENTHUB_LIBRARY_PROJECT_ICON_NAME,
                   AbstractUIPlugin.imageDescriptorFromPlugin("de.dorrevia.mtext.workbench.controlcenter", CONTENTHUB_LIBRARY_PROJECT_ICON_NAME)); //$NON-NLS-1$
        IMAGE_REGISTRY.put(CONTENTHUB_GITEA_HOST_ICON_NAME,
                AbstractUIPlugin.imageDescriptorFromPlugin("de.dorrevia.mtext.workbench.controlcenter", CONTENTHUB_GITEA_HOST_ICON_NAME)); //$NON-NLS-1$
        IMAGE_REGISTRY.put(CONTENTHUB_GITHUB_HOST_ICON_NAME,
                AbstractUIPlugin.imageDescriptorFromPlugin("de.dorrevia.mtext.workbench.controlcenter", CONTENTHUB_GITHUB_HOST_ICON_NAME)); //$NON-NLS-1$
        IMAGE_REGISTRY.put(CONTENTHUB_GITLAB_HOST_ICON_NAME,
                AbstractUIPlugin.imageDescriptorFromPlugin("de.dorrevia.mtext.workbench.controlcenter", CONTENTHUB_GITLAB_HOST_ICON_NAME)); //$NON-NLS-1$
        IMAGE_REGISTRY.put(CONTENTHUB_BITBUCKET_HOST_ICON_NAME,
                AbstractUIPlugin.imageDescriptorFromPlugin("de.dorrevia.mtext.workbench.controlcenter", CONTENTHUB_BITBUCKET_HOST_ICON_NAME)); //$NON-NLS-1$
        IMAGE_REGISTRY.put(CONTENTHUB_DEFAULT_HOST_ICON_NAME,
                AbstractUIPlugin.imageDescriptorFromPlugin("de.dorrevia.mtext.workbench.controlcenter", CONTENTHUB_DEFAULT_HOST_ICON_NAME)); //$NON-NLS-1$
        IMAGE_REGISTRY.put(CONTENTHUB_REPO_ICON_NAME,
                AbstractUIPlugin.imageDescriptorFromPlugin("de.dorrevia.mtext.workbench.controlcenter", CONTENTHUB_REPO_ICON_NAME)); //$NON-NLS-1$
        IMAGE_REGISTRY.put(CONTENTHUB_BRANCH_ICON_NAME,
                AbstractUIPlugin.imageDescriptorFromPlugin("de.dorrevia.mtext.workbench.controlcenter", CONTENTHUB_BRANCH_ICON_NAME)); //$NON-NLS-1$
    }

    @Override
    public String getText(Object obj)
    {
        // The first matching test wins, so moving a branch changes the label of any element that
        // is of more than one of these types.
        if (obj instanceof IContentHubRootFolder)
        {
            return Messages.getString("FolderView.contenthub_rootfolder_label"); //$NON-NLS-1$
        }
        else if (obj instanceof IProjectRootFolder)
        {
            return Messages.getString("FolderView.project_rootfolder_label"); //$NON-NLS-1$
        }
        else if (obj instanceof RootFolder)
        {
            return Messages.getString("FolderView.rootfolder_label"); //$NON-NLS-1$
        }
        // Any element that passes the root checks is cast to AbstractFolder, so the viewer must
        // only hand in folders; any other type raises a ClassCastException here.
        AbstractFolder folder = (AbstractFolder) obj;
        // Comparing from the literal means a null name is safe here and simply falls through to
        // returning null. A folder named exactly favourites shows the localised favourites label
        // instead of its name.
        if ("favourites".equals(folder.getName())) //$NON-NLS-1$
            return Messages.getString("FolderView.favourites_rootfolder_label"); //$NON-NLS-1$
        return folder.getName();
    }

    @Override
    public Image getImage(Object obj)
    {
        // Fallback key for elements that are not folders at all; ordinary folders switch it to the
        // folder icon below.
        String imageKey = ISharedImages.IMG_OBJ_ELEMENT;
        // Same type order as getText, so labels and icons stay consistent for elements that match
        // several types.
        if (obj instanceof IContentHubRootFolder)
        {
            return (IMAGE_REGISTRY.get(CONTENTHUB_ROOT_ICON_NAME));
        }
        else if (obj instanceof IProjectRootFolder)
        {
            return (IMAGE_REGISTRY.get(PROJECT_ROOT_ICON_NAME));
        }
        else if (obj instanceof RootFolder)
        {
            return (IMAGE_REGISTRY.get(ROOT_ICON_NAME));
        }
        else if (obj instanceof ContentHubFolderImpl)
        {
            return getContentHubFolderImage((ContentHubFolderImpl) obj);
        }
        else if (obj instanceof AbstractFolder)
        {
            AbstractFolder folder = (AbstractFolder) obj;
            if ("favourites".equals(folder.getName())) //$NON-NLS-1$
                return IMAGE_REGISTRY.get(FAVOURITES_ROOT_ICON_NAME);
            imageKey = ISharedImages.IMG_OBJ_FOLDER;
        }
        // Shared workbench images belong to the platform and need no disposal here.
        return (PlatformUI.getWorkbench().getSharedImages().getImage(imageKey));
    }

    /**
     * The LIBRARY project type wins over any git data: a LIBRARY folder that also has a git path
     * still gets the library icon.
     */
    public Image getContentHubFolderImage(ContentHubFolderImpl folder)
    {
        // Comparing from the literal keeps a null project type from throwing.
        if ("LIBRARY".equals(folder.getProjectType())) //$NON-NLS-1$
        {
            return (IMAGE_REGISTRY.get(CONTENTHUB_LIBRARY_PROJECT_ICON_NAME));
        }
        else if (folder.getGitPath() != null)
        {
            // The host, repo and branch flags are checked in that order, so a folder with more
            // than one flag set takes the icon of the first match.
            if (folder.isHost() == true)
            {
                if (folder.getGitHostType() == GitHostType.GITEA)
                {
                    return (IMAGE_REGISTRY.get(CONTENTHUB_GITEA_HOST_ICON_NAME));
                }
                else if (folder.getGitHostType() == GitHostType.GITLAB)
                {
                    return (IMAGE_REGISTRY.get(CONTENTHUB_GITLAB_HOST_ICON_NAME));
                }
                else if (folder.getGitHostType() == GitHostType.GITHUB)
                {
                    return (IMAGE_REGISTRY.get(CONTENTHUB_GITHUB_HOST_ICON_NAME));
                }
                else if (folder.getGitHostType() == GitHostType.BITBUCKET_CLOUD || folder.getGitHostType() == GitHostType.BITBUCKET_SERVER)
                {
                    return (IMAGE_REGISTRY.get(CONTENTHUB_BITBUCKET_HOST_ICON_NAME));
                }
                return (IMAGE_REGISTRY.get(CONTENTHUB_DEFAULT_HOST_ICON_NAME));
            }
            else if (folder.isRepo() == true)
            {
                return (IMAGE_REGISTRY.get(CONTENTHUB_REPO_ICON_NAME));
            }
            else if (folder.isBranch() == true)
            {
                return (IMAGE_REGISTRY.get(CONTENTHUB_BRANCH_ICON_NAME));
            }
        }

        // Reached for folders that have neither the LIBRARY type nor a git path, and for git
        // folders with none of the three flags set.
        return (PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER));
    }
}
