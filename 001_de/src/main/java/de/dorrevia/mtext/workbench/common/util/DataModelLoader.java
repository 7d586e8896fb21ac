/*
 * Connects workspace files to the format-level loader of the same simple name, which is why that
 * class is written fully qualified. Loading refreshes an out-of-sync resource, parses its contents
 * and names the model after the file. Saving serializes a model or a subtype list into an
 * in-memory buffer. saveAndValidateFile then writes that buffer after refreshing the file and
 * asking for edit validation.
 */
package de.dorrevia.mtext.workbench.common.util;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.format.datamapping.DataModel;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataNodeSubtypes;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.util.dom.DataModelNodeNameMatcher;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.TransformerException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DataModelLoader {

	public static DataModel loadDataModel(IStorage file, IResourceProvider provider)
		throws CoreException, IOException, SAXException, ProviderException
	{
		// Only workspace resources can be refreshed; any other IStorage is read as it is.
		if (file instanceof IResource)
		{
			IResource resoure = (IResource) file;
			boolean isSynced = resoure.isSynchronized(IResource.DEPTH_ONE);
			if (!isSynced) {
				resoure.refreshLocal(IResource.DEPTH_ZERO, null);
			}
		}

		DataModel dataModel = null;
		InputStream fileIn = file.getContents();
		try
		{
			de.dorrevia.mtext.format.datamapping.DataModelLoader loader =
				new de.dorrevia.mtext.format.datamapping.DataModelLoader(UI.getInstance().getResourceProvider());
			// The model's own file name is passed in the MText path form of the file's full
			// workspace path.
			String dataModelFileName = PathUtil.toMTextPath(file.getFullPath());
			dataModel = loader.loadDataModel(fileIn, provider, dataModelFileName);
			// A null model is returned as is. The finally block still closes the stream.
			if (dataModel == null) {
				return null;
			}
			String name = file.getName();
			String name2 = WorkspaceResourceUtils.getFileName(name);
			// The file name is turned into a valid data model node name before it becomes the
			// model name.
			dataModel.setName(DataModelNodeNameMatcher.toDataModelNodeName(name2));
		}
		finally
		{
			fileIn.close();
		}
		return dataModel;
	}

	public static boolean saveDataModel(DataModelNode rootNode, String filename, IProgressMonitor pm)
		throws IOException, CoreException
	{
		IFile file = WorkspaceResourceUtils.getFile(filename);
		return saveDataModel(rootNode, file, pm);
	}

	public static boolean saveDataModel(DataModelNode root, IFile file, IProgressMonitor monitor)
		throws IOException, CoreException
	{
		int nodeCount = root.calcSubNodeCount();
		// estimated number of bytes per node
		int initStreamSize = nodeCount * 45;
		ByteArrayInputOutputStream fileOut = new ByteArrayInputOutputStream(initStreamSize);
		de.dorrevia.mtext.format.datamapping.DataModelLoader.saveDataModel(root, fileOut);
		return saveAndValidateFile(file, monitor, fileOut);
	}

	public static boolean saveDataNodeSubtypes(DataNodeSubtypes subtypes, IFile file, IProgressMonitor monitor)
		throws CoreException
	{
		ByteArrayInputOutputStream fileOut = new ByteArrayInputOutputStream();
		Document descDoc = DOMUtils.createNewDocument();
		de.dorrevia.mtext.format.datamapping.DataModelLoader.saveSubtypesToDOM(subtypes, descDoc);

		try
		{
			DOMUtils.serializeDocument(descDoc, fileOut, Boolean.TRUE);
		}
		catch (TransformerException e)
		{
			// Serialization failures are rethrown unchecked; only CoreException from writing is
			// declared.
			throw new RuntimeException(e);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}

		return saveAndValidateFile(file, monitor, fileOut);
	}

	private static boolean saveAndValidateFile(IFile file, IProgressMonitor monitor, ByteArrayInputOutputStream fileOut)
		throws CoreException
	{
		// Refreshing first lets validation, exists() and the write see the file's current state on
		// disk.
		boolean isSynced = file.isSynchronized(IResource.DEPTH_ONE);
		if (!isSynced) {
			file.refreshLocal(IResource.DEPTH_ONE, null);
		}

		IStatus validateResult = CommonPlugin.validateEdit(file);
		// If edit validation refuses, nothing is written, the buffered content is dropped and
		// false is returned.
		if (validateResult.isOK())
		{
			ByteArrayInputStream fileIn = fileOut.toInputStream();
			// An existing file gets new contents and a missing one is created; both keep local
			// history.
			if (file.exists())
			{
				file.setContents(fileIn, IResource.KEEP_HISTORY, monitor);
			}
			else
			{
				file.create(fileIn, IResource.KEEP_HISTORY, monitor);
			}
			return true;
		}
		return false;
	}

}
