/*
 * File dialog filter base that can collect error messages while it filters and show them
 * afterwards in one dialog. A caller runs startFilterReporting, lets the filter work while
 * subclasses add messages to the list, then calls endFilterReporting, which joins the messages and
 * shows them. The list and the flags are protected state shared with subclasses; the flags are not
 * read by the code here. Resources are loaded through the resource loader context of the editor
 * that is active in the workbench.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.internal.Workbench;

public abstract class AbstractParentLayoutReportingFileFilter extends ResourceTypeFileDialogFilter
{
	/**
	 * Only read through isCreatesDuplicities here; subclasses set it.
	 */
	protected boolean mCreatesDuplicities = false;
	/**
	 * Messages are appended by subclasses and cleared at the start of each reporting run.
	 */
	protected List<String> mExceptionMessagesList = new ArrayList<String>();
	protected boolean mReportExceptions = false;

	public AbstractParentLayoutReportingFileFilter(IProject currentProject, WorkbenchResourceType[] workbenchResourceTypes)
	{
		super(currentProject, workbenchResourceTypes);
	}

	/** @return list of exceptions */
	public List<String> getExceptionMessagesList()
	{
		return mExceptionMessagesList;
	}

	/** Clears exceptions list */
	public void clearExceptionMessagesList()
	{
		mExceptionMessagesList.clear();
	}

	/** Sets whether exceptions should be reported */
	public void setReportExceptions(boolean reportExceptions)
	{
		mReportExceptions = reportExceptions;
	}

	/** Starts reporting of exceptions */
	public void startFilterReporting()
	{
		// Clearing first keeps messages from an earlier run out of this run's dialog.
		clearExceptionMessagesList();
		mReportExceptions = true;
	}

	/**
	 * Ends reporting of exceptions + reports them via dialog
	 */
	public void endFilterReporting()
	{
		// With no messages no dialog opens, but the reporting flag is still switched off below.
		if (!mExceptionMessagesList.isEmpty())
		{
			String message = "";
			for (String exceptionMessage : mExceptionMessagesList)
			{
				// A separator goes only between messages, so two messages "A" and "B" become "A,"
				// then a line break, then "B".
				if (!message.isEmpty())
				{
					message += "," + System.lineSeparator();
				}
				message += exceptionMessage;
			}
			CommonPlugin.errorMessage(getClass(), Messages.getString("ParentLayoutFileFilter.OpenErrorTitle"), message);
		}
		mReportExceptions = false;
	}

	protected Resource loadResource(DocumentName documentName) throws ResourceLoadPendingException, ResourceLoaderException
	{
		Resource resource = null;
		// The loader context is looked up for the active editor's input on each call, not cached.
		ResourceLoaderContext loader = ResourceLoaderHelper.getResourceLoaderContext(getActiveInput());
		if (loader != null)
		{
			// Returns null without loading when no loader context is found for the active input.
			resource = loader.loadResource(null, documentName);
		}
		return resource;
	}

	protected IEditorInput getActiveInput()
	{
		// Chains from the active window to its active page and then to the active editor, so an
		// active editor is needed for this to return an input.
		IWorkbenchPage activePage = Workbench.getInstance().getActiveWorkbenchWindow().getActivePage();
		IEditorInput input = activePage.getActiveEditor().getEditorInput();
		return input;
	}

	public boolean isCreatesDuplicities()
	{
		return mCreatesDuplicities;
	}
}
