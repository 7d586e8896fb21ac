/*
 * Creates a new project next to a chosen parent project, writes a fixed XML configuration file
 * into it, and adds the M/TEXT nature. addPages adds a single page, which starts out incomplete.
 * performFinish checks that page, then creates the project, adds it to the parent's working sets,
 * writes the configuration file, and adds the nature, in that order. It returns false at the first
 * step that fails, after logging the error and showing a dialog. Names and the parent project come
 * from the page's getters.
 */
package de.dorrevia.mtext.workbench.common.wizard;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.nature.MTextNature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.ide.undo.CreateProjectOperation;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;
import org.eclipse.ui.internal.wizards.newresource.ResourceMessages;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;

public class NewMTextProjectFragmentWizard extends BasicNewProjectResourceWizard implements INewWizard
{
    private static String WIZARD_TITLE = Messages.getString("NewMTextProjectFragmentWizard.WIZARD_TITLE");
    /**
     * Written as UTF-8 to .project.configuration in each new project; its type element is
     * FRAGMENT.
     */
    private static String INTIAL_PROJECT_CONFIG_FILE_CONTENT = "<configuration xmlns=\"http://www.vendor.example/controlcenter/projectRuntimeConfiguration\"\n" + //
            "               xmlns:gui=\"http://www.vendor.example/xml/editor/gui\" \n" + //
            "               xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" + //
            "  <type>FRAGMENT</type>\n" + //
            "  <description></description>\n" + //
            "  <icon></icon>\n" + //
            "  <testDocument></testDocument>\n" + //
            "</configuration>";

    private NewMTextProjectFragmentWizard1Page mMainPage;

    @Override
    public void addPages()
    {
        mMainPage = new NewMTextProjectFragmentWizard1Page();
        mMainPage.init(getSelection());

        setWindowTitle(WIZARD_TITLE);
        addPage(mMainPage);

        // This keeps Finish disabled until the page marks itself complete.
        mMainPage.setPageComplete(false);
    }

    @Override
    public boolean performFinish()
    {
        // The page is checked again here, because Finish may only be pressed once every check
        // passes.
        if (!mMainPage.validatePageComplete())
        {
            return false;
        }
        IProject finalProject = createFinalProject();
        // A null result means the creation failed, and the error has already been logged and
        // shown.
        if (finalProject == null)
        {
            return false;
        }

        IWorkingSet[] workingSets = getParentProjectWorkingSets();
        getWorkbench().getWorkingSetManager().addToWorkingSets(finalProject, workingSets);

        // The file can only be written once the project exists, and the nature is added only after
        // the file has been written.
        if (!createProjectConfigurationFile(finalProject))
        {
            return false;
        }

        try
        {
            MTextNature.addToProject(finalProject);
        }
        catch (CoreException e)
        {
            CommonPlugin.logError(NewMTextProjectFragmentWizard.class, "Adding M/TEXT nature failed.", e);
            CommonPlugin.errorMessage(getClass(), //
                    Messages.getString("NewMTextProjectWizard.ERROR_DIALOG_TITLE"), e.getLocalizedMessage());
            return false;
        }

        updatePerspective();
        selectAndReveal(finalProject);

        return true;
    }

    private boolean createProjectConfigurationFile(IProject project)
    {
        IFile file = project.getFile(".project.configuration");
        try
        {
            // getBytes with a charset name can throw UnsupportedEncodingException, which the
            // IOException catch below handles.
            InputStream is = new ByteArrayInputStream(INTIAL_PROJECT_CONFIG_FILE_CONTENT.getBytes("UTF-8"));
            // IFile.create throws a CoreException if the file already exists, so this step fails
            // for a project folder that already holds one.
            file.create(is, true, null);
            is.close();
            return true;
        }
        catch (CoreException e)
        {
            CommonPlugin.logError(NewMTextProjectFragmentWizard.class, //
                    "Creating .project.configuration for new project fragment " + project.getName() + " failed.", //
                    e);
            CommonPlugin.errorMessage(getClass(), //
                    Messages.getString("NewMTextProjectWizard.ERROR_DIALOG_TITLE"), e.getLocalizedMessage());
            return false;
        }
        catch (IOException e)
        {
            CommonPlugin.logError(NewMTextProjectFragmentWizard.class, //
                    "Creating .project.configuration for new project fragment " + project.getName() + " failed.", //
                    e);
            CommonPlugin.errorMessage(getClass(), //
                    Messages.getString("NewMTextProjectWizard.ERROR_DIALOG_TITLE"), e.getLocalizedMessage());
            return false;
        }

    }

    /**
     * Collects every working set that has an element equal to the parent project's handle, so the
     * new project joins the same sets. The array is empty when the parent belongs to none.
     */
    private IWorkingSet[] getParentProjectWorkingSets()
    {
        ArrayList<IWorkingSet> result = new ArrayList<IWorkingSet>();
        String parentProjectName = mMainPage.getParentProjectText();
        IProject parentProject = mMainPage.getProjectHandle(parentProjectName);

        IWorkingSet[] workingSets = getWorkbench().getWorkingSetManager().getWorkingSets();
        for (IWorkingSet workingSet : workingSets)
        {
            for (IAdaptable adapt : workingSet.getElements())
            {
                if (adapt.equals(parentProject))
                {
                    result.add(workingSet);
                }
            }
        }
        return result.toArray(new IWorkingSet[result.size()]);
    }

    private IProject createFinalProject()
    {
        String finalProjectName = mMainPage.getFinalProjectName();
        String parentProjectName = mMainPage.getParentProjectText();
        final IProject finalProject = mMainPage.getProjectHandle(finalProjectName);
        final IProject parentProject = mMainPage.getProjectHandle(parentProjectName);
        final URI finalURI;

        IPath parentLocation = parentProject.getLocation();
        // This yields the directory that holds the parent. For a parent at /ws/parent, it is /ws.
        parentLocation = parentLocation.removeLastSegments(1);

        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        // When the parent sits directly in the workspace root, a null location URI lets the
        // project use the default location. Otherwise, for a parent at /other/parent and the name
        // frag, the project goes to /other/frag.
        if (workspace.getRoot().getLocation().equals(parentLocation))
        {
            finalURI = null;
        }
        else
        {
            IPath finalPath = parentLocation.append(finalProjectName);
            finalURI = URIUtil.toURI(finalPath);
        }

        // create the new project operation
        final IWorkspace ws = workspace;
        final IProjectDescription description = ws.newProjectDescription(finalProject.getName());
        description.setLocationURI(finalURI);

        IRunnableWithProgress op = new IRunnableWithProgress()
        {
            @Override
            public void run(IProgressMonitor monitor) throws InvocationTargetException
            {
                CreateProjectOperation operation = new CreateProjectOperation(description, ResourceMessages.NewProject_windowTitle);

                try
                {
                    operation.execute(monitor, WorkspaceUndoUtil.getUIInfoAdapter(getShell()));
                }
                catch (final ExecutionException e)
                {
                    // ExecutionException is wrapped in an InvocationTargetException so it can
                    // leave run, whose signature only allows that checked exception.
                    throw new InvocationTargetException(e);
                }
            }
        };

        // run the new project creation operation
        try
        {
            // Runs the operation in a forked, cancelable context, and a cancel surfaces as
            // InterruptedException. Both failure paths log the error, show it to the user, and
            // return null.
            getContainer().run(true, true, op);
        }
        catch (InterruptedException e)
        {
            CommonPlugin.logError(NewMTextProjectFragmentWizard.class, //
                    "Creating project fragment with name " + finalProjectName + "failed.", e);
            CommonPlugin.errorMessage(getClass(), //
                    Messages.getString("NewMTextProjectWizard.ERROR_DIALOG_TITLE"), e.getLocalizedMessage());
            return null;
        }
        catch (InvocationTargetException e)
        {
            CommonPlugin.logError(NewMTextProjectFragmentWizard.class, //
                    "Creating project fragment with name " + finalProjectName + "failed.", e);
            CommonPlugin.errorMessage(getClass(), //
                    Messages.getString("NewMTextProjectWizard.ERROR_DIALOG_TITLE"), e.getLocalizedMessage());
            return null;
        }

        // The handle is returned only after the operation has completed without an exception.
        return finalProject;
    }
}
