package de.dorrevia.mtext.workbench.debug.model;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Runnable which can be executed in UI thread to determine the currently selected resources.
 */
class FindSelectionRunnable implements Runnable
{
	/** The model path of the current stand alone model or template (null if none selected). */
	private String mModelPath;
	/** The name of the project the selected element belongs to. */
	private String mProject;

	/**
	 * Returns the model path of the current stand alone model or template.
	 * 
	 * @return the model path (null if none has been selected).
	 */
	String getModelPath()
	{
		return mModelPath;
	}

	/**
	 * Returns the name of the project the selected element belongs to.
	 * 
	 * @return the project name (null if none has been selected).
	 */
	String getProject()
	{
		return mProject;
	}

	/**
	 * Runs to determine the currently selected elements.
	 */
	@Override
	public void run()
	{
		// Must run in the UI thread. Outside it, the workbench has no active window.
		IWorkbenchWindow activeWorkbenchWindow = Workbench.getInstance().getActiveWorkbenchWindow();
		ISelection selection = activeWorkbenchWindow.getSelectionService().getSelection();
		if (selection instanceof StructuredSelection)
		{
			StructuredSelection ts = (StructuredSelection) selection;
			// Only the first selected element counts. A file that is neither a model nor a
			// template still sets mProject but leaves mModelPath null.
			Object sel = ts.getFirstElement();
			if (sel instanceof IFile)
			{
				IFile file = (IFile) sel;
				mProject = file.getProject().getName();
				extractModelPath(file);
			}
		}
		// The active editor's file is used only when the selection gave no model path. It may
		// overwrite the project taken from the selection.
		if (mModelPath == null)
		{
			IEditorPart editor = activeWorkbenchWindow.getActivePage().getActiveEditor();
			if (editor != null)
			{
				IEditorInput input = editor.getEditorInput();
				if (input instanceof FileEditorInput)
				{
					IFile file = ((FileEditorInput) input).getFile();
					mProject = file.getProject().getName();
					extractModelPath(file);
				}
			}
		}
	}

	/**
	 * Extracts the model path of a file if it refers to a stand alone model or template.
	 * 
	 * @param file
	 *            the file in question.
	 */
	private void extractModelPath(IFile file)
	{
		WorkbenchResourceType type = WorkbenchResourceType.getResourceType(file);
		if (WorkbenchResourceType.MODEL.equals(type) || WorkbenchResourceType.TEMPLATE.equals(type))
		{
			DocumentName model = PathUtil.toDocumentName(file.getFullPath());
			// A model is called by its model name, so a file named without the model char gets it.
			if (!model.isModelName())
				model = new DocumentName(model.getFolderName(), DocumentName.MTEXT_MODEL_CHAR_S + model.getName());
			// Stored as the reference form of the document name derived from the workspace path.
			mModelPath = model.toReference();
		}
	}
}
