/*
 * A refactoring change that applies a subclass operation to the node instances at mNodePath in one
 * metadata resource. perform first looks for an open editor on the file; if one exists, the
 * editor's in-memory instance provider is changed and the editor is told afterwards, otherwise the
 * metadata is loaded from the workbench resource provider and saved back to the file. Subclasses
 * supply the operation via performOperation and the inverse change via getUndoAction, which
 * perform returns as the undo. IO, provider and execution failures are rethrown as CoreException
 * with the rename-failed message.
 */
package de.dorrevia.mtext.workbench.datamapping.refactoring;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.DataModelNodeInstanceProvider;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeInstanceProvider;
import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.MetadataLoader;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelEditor;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelInstanceEditor;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.NullChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * {@code BasicMetadataNodeChange}
 * 
 * 
 */
public abstract class BasicMetadataNodeChange extends Change
{
	protected final DocumentName mResource;
	/**
	 * Path used to select the instances to change; protected and not final, so subclasses can
	 * reassign it.
	 */
	protected String mNodePath;

	public DocumentName getResource()
	{
		return mResource;
	}

	public BasicMetadataNodeChange(DocumentName resource, String nodePath)
	{
		super();
		mResource = resource;
		mNodePath = nodePath;
	}

	/**
	 * Returns the open instance editor whose edited file's full path equals the metadata file
	 * name, or null if none is open.
	 */
	protected IDataModelInstanceEditor getEditor() throws PartInitException
	{
		String fileName = getFileName();
		// When the name does not end with the metadata file name, the last path segment is
		// replaced by the resource MetadataBuilder maps this resource's name to, so the comparison
		// below uses the file an editor actually opens.
		if(!fileName.endsWith(MetadataBuilder.METADATAFILENAME))
		{
			IPath path = new Path(fileName);
			path = path.removeLastSegments(1);
			path = path.append(MetadataBuilder.getResourceForMetadata(mResource.getName()));
			fileName = path.toString();
		}

		for (IWorkbenchWindow workbenchWindows : PlatformUI.getWorkbench().getWorkbenchWindows())
		{
			for (IWorkbenchPage pages : workbenchWindows.getPages())
			{
				for (IEditorReference editor : pages.getEditorReferences())
				{
					// getPart(false) does not restore editors that were never instantiated; such
					// editors yield null and count as not open.
					IWorkbenchPart part = editor.getPart(false);
					IDataModelInstanceEditor instanceEditor =
							part == null ? null : (IDataModelInstanceEditor) part.getAdapter(IDataModelInstanceEditor.class);
					if(instanceEditor != null)
					{
						// Exact string comparison of full workspace paths.
						String editedFile = instanceEditor.getEditedFile().getFullPath().toString();
						if(editedFile.equals(fileName))
						{
							return instanceEditor;
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	public RefactoringStatus isValid(IProgressMonitor pm) throws CoreException, OperationCanceledException
	{
		RefactoringStatus result = new RefactoringStatus();
		return result;
	}

	@Override
	public String getName()
	{
		// The change is listed under its workspace file name.
		return getFileName();
	}

	@Override
	public Change perform(IProgressMonitor pm) throws CoreException
	{
		try
		{
			IDataModelInstanceEditor editorPart = getEditor();
			// With no open editor this loads a separate copy from the resource store, which is
			// only persisted by the save below.
			DataModelNodeInstanceProvider dataModelNodeInstanceProvider = getInstanceProvider(editorPart);
			List<DataModelNodeInstance> datamodelInstances =
					dataModelNodeInstanceProvider.getDatamodelInstances(DataModelNodeValidation.getNodeValidationFromPath(mNodePath));
			// With no matching instances nothing is changed or saved, but the undo change is still
			// returned at the end.
			if(!datamodelInstances.isEmpty())
			{
				// A false result means the operation changed nothing, so a NullChange is returned
				// and there is nothing to save or undo.
				if(!performOperation(datamodelInstances))
					return new NullChange();
				if(editorPart == null)
				{
					String path = getFileName();
					MetadataNodeInstance nodeInstance = (MetadataNodeInstance) dataModelNodeInstanceProvider.getRoot();
					// The third argument is true for every resource whose name is not the plain
					// metadata file name.
					MetadataLoader.saveMetadata(nodeInstance,
							WorkspaceResourceUtils.getFile(path),
							!mResource.getName().equals(MetadataBuilder.METADATAFILENAME),
							pm);
				}
				else 
				{
					// The editor's provider was already modified in place; the editor is only
					// notified, deferred through CommonPlugin.asyncExec.
					CommonPlugin.asyncExec(new Runnable()
					{
						@Override
						public void run()
						{
							editorPart.nodeChanged(IDataModelEditor.NodeChangeType.EXTERNAL);
							
						}
					});
				}
			}
		}
		catch (IOException e)
		{
			throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping",
					Messages.getString("BasicMetadataNodeChange.rename_failed"),
					e));
		}
		catch (ProviderException e)
		{
			throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping",
					Messages.getString("BasicMetadataNodeChange.rename_failed"),
					e));
		}
		catch (IDataModelNodeInstanceProvider.DataModelNodeInstanceProviderException e)
		{
		}
		catch (ExecutionException e)
		{
			throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping",
					Messages.getString("BasicMetadataNodeChange.rename_failed"),
					e));
		}
		return getUndoAction();
	}

	/**
	 * Applies the subclass operation to the matched instances; returns false if nothing was
	 * changed.
	 */
	protected abstract boolean performOperation(List<DataModelNodeInstance> datamodelInstances) throws ExecutionException;

	protected abstract Change getUndoAction();
	
	/**
	 * Uses the open editor's provider when one is given, so edits appear in the editor; otherwise
	 * loads the resource as a metadata container and wraps the built metadata in a new provider.
	 */
	protected DataModelNodeInstanceProvider getInstanceProvider(IDataModelInstanceEditor editorPart) throws ProviderException,
	IOException
	{
		DataModelNodeInstanceProvider dataModelNodeInstanceProvider;
		if(editorPart == null)
		{
			IResourceProvider resourceProvider = CommonPlugin.getWorkbenchResourceProvider();
			IDocumentResource loadResource =
					(IDocumentResource) resourceProvider.loadResource(null, mResource, ResourceType.METADATA_CONTAINER);
			dataModelNodeInstanceProvider = new DataModelNodeInstanceProvider(MetadataBuilder.loadMetadata(loadResource, resourceProvider,
					-1,
					-1,
					false,
					true,
					false,
					false));
		}
		else
		{
			dataModelNodeInstanceProvider = (DataModelNodeInstanceProvider) editorPart.getDataModelNodeInstanceProvider();
		}
		return dataModelNodeInstanceProvider;
	}

	public String getFileName()
	{
		// Converts the resource's full name to a workspace path and corrects its extension for a
		// metadata container; getEditor and the save path both rely on this name.
		return WorkspaceResourceUtils.fixFileExtension(PathUtil.toWorkspacePath(mResource.getFullName(true), true),
				ResourceType.METADATA_CONTAINER);
	}

	@Override
	public void initializeValidationData(IProgressMonitor pm)
	{

	}

	@Override
	public Object getModifiedElement()
	{
		return mResource;
	}

}
