/*
 * Wizard page where the workspace path of the test document is entered. Setting a root project
 * puts it, and recursively every project referencing it, into the allowed set, passes both to the
 * TemplateSelectionComposite and rechecks the name. Each edit of the name reruns checkFileName.
 * That check reports an error for an inaccessible project or file or an unusable path, and a
 * warning for a file outside the allowed projects. Errors mark the page incomplete; an empty name
 * or a warning keeps it complete.
 */
package de.dorrevia.mtext.workbench.plainmodel.wizard;

import de.dorrevia.mtext.workbench.plainmodel.Messages;
import de.dorrevia.mtext.workbench.plainmodel.PlainModelPlugin;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;

/**
 * Wizard page for selection the name of a file which is used as the base
 * "test document" for the new MTEXT model.
 */
public class SelectTemplateWizardPage extends WizardPage {
	/**
	 * Holds the root project plus all projects referencing it, directly or transitively;
	 * membership also stops the recursion from revisiting a project.
	 */
	private final Set<IProject> mAllowedProjects = new HashSet<IProject>(); 
	TemplateSelectionComposite mFilenameEditor;
	private IProject mRootProject;

	public SelectTemplateWizardPage() {
		super("selectTemplatePage",
				Messages.getString("SelectTemplateWizardPage.TITLE"),
				ImageDescriptor.createFromFile(PlainModelPlugin.class,
						Messages.getString("SelectTemplateWizardPage.ICON")));

		setDescription(Messages.getString("SelectTemplateWizardPage.DESCRIPTION"));
		// The page starts complete because the template is optional and an empty name raises no
		// message.
		setPageComplete(true);
	}

	public void createControl(Composite parent) {
		// The composite is built with whatever root and allowed projects are known at this point;
		// later setRootProject calls update it.
		mFilenameEditor = createFileSelectionComposite(parent);
		setControl(mFilenameEditor);
	}
	
	TemplateSelectionComposite createFileSelectionComposite(Composite parent) {
		TemplateSelectionComposite result = new TemplateSelectionComposite(parent, SWT.NONE, 
				getRootProject(), getAllowedProjects());
		result.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				checkFileName();
			}
		});
		return result;
	}
	
	private IProject[] getAllowedProjects() {
		return (mAllowedProjects == null ? null 
			: mAllowedProjects.toArray(new IProject[mAllowedProjects.size()]));
	}
	
	private void checkFileName() {
		String fileName = getFileName();
		String status = null;
		int messageType = IMessageProvider.NONE;
		// An empty name is accepted and clears any earlier message.
		if (fileName.length() != 0) {
			Path path = new Path(fileName);
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			try {
				IFile file = root.getFile(path);
				IProject project = file.getProject();
				// The checks run from project to file to allowed set, and only the first failure
				// is reported; e.g. a path in a closed project gives the project error even when
				// the file exists.
				if (!project.isAccessible()) {
					status = Messages.format("SelectTemplateWizardPage.PROJECT_NOT_FOUND",
							project.getName());
					messageType = IMessageProvider.ERROR;
				}
				else if (!file.isAccessible()) {
					status = Messages.format("SelectTemplateWizardPage.FILE_NOT_FOUND",
							file.getFullPath());
					messageType = IMessageProvider.ERROR;
				}
				else if (!mAllowedProjects.contains(project)) {
					status = Messages.format("SelectTemplateWizardPage.CANNOT_EDIT_IN_PROJECT",
							project.getName());
					messageType = IMessageProvider.WARNING;
				}
			}
			catch (RuntimeException e) {
				// A runtime failure while resolving the path is reported as an invalid file name.
				status = Messages.format("SelectTemplateWizardPage.INVALID_FILENAME",
						fileName);
				messageType = IMessageProvider.ERROR;				
			}
		}
		
		updateStatus(status, messageType);		
	}
	
	protected void updateStatus(String message, int messageType) {
		// Errors block the page. Anything else clears the error and shows the message at its own
		// level, so a warning still lets the user finish.
		if (messageType == IMessageProvider.ERROR) {
			setErrorMessage(message);
			setPageComplete(false);
		}
		else {
			setErrorMessage(null);
			setMessage(message, messageType);
			setPageComplete(true);
		}
	}

	public IProject getRootProject() {
		return mRootProject;
	}

	public void setRootProject(IProject rootProject) {
		mRootProject = rootProject;
		// A new root replaces the allowed projects of any earlier root.
		mAllowedProjects.clear();
		initializeAllowedProjects(mRootProject);
		if (mFilenameEditor != null) {
			mFilenameEditor.setRootProject(rootProject);
			mFilenameEditor.setAllowedProjects(getAllowedProjects());
		}
		// Rechecking here updates the warning, since the same file may now lie inside or outside
		// the allowed projects.
		checkFileName();
	}

	public String getFileName() {
		return mFilenameEditor.getFileName();
	}

	public void setFileName(String value, boolean readOnly) {
		mFilenameEditor.setFileName(value);
		mFilenameEditor.setReadOnly(readOnly);
		checkFileName();
	}
	
	private void initializeAllowedProjects(IProject rootProject) {
		// The contains check ends the recursion for projects that reference each other, e.g. A
		// referencing B and B referencing A.
		if (rootProject != null && !mAllowedProjects.contains(rootProject)) {
			mAllowedProjects.add(rootProject);
			for (IProject project : rootProject.getReferencingProjects()) {
				initializeAllowedProjects(project);
			}			
		}
	}
}
