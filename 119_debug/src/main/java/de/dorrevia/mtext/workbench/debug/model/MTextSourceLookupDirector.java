/*
 * Finds sources for the MText debugger and opens them in editors. Lookup is handed to an MText
 * participant and a JavaScript participant. getEditorInput turns a DataModelScriptFileInfo into
 * either its own script input or a virtual node input inside its data model file, and turns a
 * plain IFile into a FileEditorInput; any other element gives null. getEditorId chooses the
 * workspace default editor for the file behind that input.
 */
package de.dorrevia.mtext.workbench.debug.model;

import org.eclipse.core.resources.IFile;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.ISourceLookupParticipant;
import org.eclipse.debug.ui.ISourcePresentation;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.wst.jsdt.debug.internal.core.launching.JavaScriptSourceLookupParticipant;

public class MTextSourceLookupDirector extends AbstractSourceLookupDirector implements ISourcePresentation
{
	/**
	 * @see org.eclipse.debug.core.sourcelookup.ISourceLookupDirector#initializeParticipants()
	 */
	public void initializeParticipants()
	{
		// Both participants are registered in one call, with the MText participant placed first in
		// the array.
		addParticipants(new ISourceLookupParticipant[] { new MTextSourceLookupParticipant(), new JavaScriptSourceLookupParticipant() });
	}

	/**
	 * @see org.eclipse.debug.ui.ISourcePresentation#getEditorInput(java.lang.Object)
	 */
	public IEditorInput getEditorInput(final Object element)
	{
		if (element instanceof DataModelScriptFileInfo)
		{
			DataModelScriptFileInfo pathHolder = (DataModelScriptFileInfo) element;
			IFile dataModelFile = pathHolder.getDataModelFile();
			// Without a data model file, the script's own input is used as it is; otherwise the
			// script is opened as the node at getNodePath inside the data model file.
			if (dataModelFile == null)
			{
				return pathHolder.getScriptFileInput();
			}
			else
			{
				return new VirtualNodeScriptEditorInput(dataModelFile, pathHolder.getNodePath());
			}
		}
		else if (element instanceof IFile)
		{
			return new FileEditorInput((IFile) element);
		}
		return null;
	}

	/**
	 * @see org.eclipse.debug.ui.ISourcePresentation#getEditorId(org.eclipse.ui.IEditorInput, java.lang.Object)
	 */
	public String getEditorId(final IEditorInput input, final Object element)
	{
		IFile fileName = null;
		// The file of a FileEditorInput is checked first; a virtual node input falls back to its
		// data model file, and a script info that has no data model file and no file input gives a
		// null editor id.
		if (input instanceof FileEditorInput)
		{
			fileName = ((FileEditorInput) input).getFile();
		}
		else if ((element instanceof DataModelScriptFileInfo) && (((DataModelScriptFileInfo) element).getDataModelFile() != null))
		{
			fileName = ((DataModelScriptFileInfo) element).getDataModelFile();
		}
		if (fileName != null)
		{
			// With true as second argument the file's content type is also used to choose the
			// editor; if no default editor is found, null is returned as the id.
			IEditorDescriptor defaultEditor = IDE.getDefaultEditor(fileName, true);
			return defaultEditor != null ? defaultEditor.getId() : null;
		}
		return null;
	}
}
