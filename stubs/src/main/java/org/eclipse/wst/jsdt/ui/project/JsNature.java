package org.eclipse.wst.jsdt.ui.project;

import java.util.Arrays;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.jsdt.core.JavaScriptCore;

/**
 * STAND-IN for JsNature of the JSDT UI plug-in, which no registry serves (see
 * shared/DEPENDENCIES.md). Only the members the workbench calls: hasNature tells whether a project
 * has the JavaScript nature of JSDT core, configure gives the project that nature and the
 * JavaScript validator builder. The include path is set up by the workbench itself
 * (JavaScriptSupportUtils).
 */
public class JsNature implements IProjectNature {

    private IProject mProject;
    private final IProgressMonitor mMonitor;

    public JsNature(IProject project, IProgressMonitor monitor) {
        mProject = project;
        mMonitor = monitor;
    }

    /**
     * Returns whether the project is open and has the JavaScript nature.
     */
    public static boolean hasNature(IProject project) {
        try {
            return project.isAccessible() && project.hasNature(JavaScriptCore.NATURE_ID);
        } catch (CoreException e) {
            return false;
        }
    }

    /**
     * Adds the JavaScript nature and the JavaScript validator to the project where they are
     * missing.
     */
    @Override
    public void configure() throws CoreException {
        IProjectDescription description = mProject.getDescription();
        boolean changed = false;
        String[] natures = description.getNatureIds();
        if (!Arrays.asList(natures).contains(JavaScriptCore.NATURE_ID)) {
            String[] newNatures = Arrays.copyOf(natures, natures.length + 1);
            newNatures[natures.length] = JavaScriptCore.NATURE_ID;
            description.setNatureIds(newNatures);
            changed = true;
        }
        ICommand[] commands = description.getBuildSpec();
        boolean hasBuilder = false;
        for (ICommand command : commands) {
            hasBuilder |= JavaScriptCore.BUILDER_ID.equals(command.getBuilderName());
        }
        if (!hasBuilder) {
            ICommand command = description.newCommand();
            command.setBuilderName(JavaScriptCore.BUILDER_ID);
            ICommand[] newCommands = Arrays.copyOf(commands, commands.length + 1);
            newCommands[commands.length] = command;
            description.setBuildSpec(newCommands);
            changed = true;
        }
        if (changed) {
            mProject.setDescription(description, mMonitor);
        }
    }

    @Override
    public void deconfigure() throws CoreException {
    }

    @Override
    public IProject getProject() {
        return mProject;
    }

    @Override
    public void setProject(IProject project) {
        mProject = project;
    }
}
