/*
 * Compiles model files by running a syntax-check compilator over each one. Where possible, the
 * metadata file of the model's configured test document is attached as the test metadata source.
 * Every ModelProperties loaded during compile is kept until finish, which releases them all along
 * with the search-handle access shared by the compile calls. A batch of compile calls therefore
 * needs one finish call afterwards. Dependent files are obtained from the source indexer behind
 * the search handle.
 */
package de.dorrevia.mtext.workbench.common.classic.nature;

import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.workbench.common.IModelSourceIndexer;
import de.dorrevia.mtext.workbench.common.SourceIndexHandle;
import de.dorrevia.mtext.workbench.common.nature.MTextCompiler;
import de.dorrevia.mtext.workbench.common.property.ModelProperties;
import de.dorrevia.mtext.workbench.common.syntax.MTextSyntaxCheckCompilator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;

public class MTextModelCompiler implements MTextCompiler 
{
	// Loaded model properties are released in finish().
	private final ArrayList<ModelProperties> mLoadedProps = new ArrayList<ModelProperties>();

	/**
	 * Shared by every compile call of this instance and ended only in finish.
	 */
	private final MTextSyntaxCheckCompilator.ReusableSearchHandleAccess mSearchHandleAccess = new MTextSyntaxCheckCompilator.ReusableSearchHandleAccess();

	public void compile(IFile file, IProgressMonitor monitor, ChangeType change) throws CoreException
	{
		MTextSyntaxCheckCompilator compilator = new MTextSyntaxCheckCompilator(file, mSearchHandleAccess);
		try {
			final IProject project = file.getProject();
			final IFile testDocumentFile = getTestDocumentFile(file);
			// If reading the model configuration fails, the ExecutionException is ignored and the
			// syntax check below still runs, just without test metadata.
			compilator.setTestMetadataSource(getTestMetadataSource(project, testDocumentFile));
		}
		catch (ExecutionException e) {
			/* ignore */
		}
		compilator.compile();
	}

	public IFile[] getAffectedResources(SourceIndexHandle searchHandle, IFile file, IProgressMonitor monitor, ChangeType change) throws CoreException
	{
		// A change of type AFFECTION, or a missing search handle, yields an empty array, so
		// dependents are collected only for other change types.
		if (!ChangeType.AFFECTION.equals(change) && (searchHandle != null)) {
			final IModelSourceIndexer indexer = searchHandle.getIndexer();
			List<IFile> deps = indexer.getModelDependents(searchHandle, file);
			return deps.toArray(new IFile[deps.size()]);
		}
		return new IFile[0];
	}

	private IFile getTestDocumentFile(IFile modelFile) throws ExecutionException
	{
		ModelProperties modelProperties;
		try {
			modelProperties = ModelProperties.getModelProperties(modelFile);
		} catch (InvalidFolderNameException e) {
			throw new ExecutionException(MessageFormat.format("Error reading configuration from {0}. {1}", modelFile, e.getMessage()));
		}
		// Registered before load so that finish releases the properties even when loading throws.
		mLoadedProps.add(modelProperties);
		try {
			modelProperties.load(new NullProgressMonitor());
			IFile testDocument = modelProperties.getTestDocumentFile();
			if (testDocument == null) {
				// With no explicit test document configured, the default test document is used.
				testDocument = modelProperties.getDefaultTestDocumentFile();
			}
			return testDocument;
		}
		catch(Exception e) {
			throw new ExecutionException(MessageFormat.format("Error reading configuration from {0}.", modelProperties.getPropertyFile()));
		}
	}

	public static IFile getTestMetadataSource(IProject currentProject, IFile testDocument) 
	{
		if (testDocument == null) {
			return null;
		}
		// Only test documents with extension mtxz or dataBinding, compared case-insensitively,
		// have a metadata file; all others give null.
		if (!"mtxz".equalsIgnoreCase(testDocument.getFileExtension()) && ! "dataBinding".equalsIgnoreCase(testDocument.getFileExtension()))
		{
			return null;
		}
		// The path is the test document's project path plus a separator and the metadata file
		// name, for example "/Proj/" followed by that name.
		Path path = new Path(testDocument.getProject().getFullPath().addTrailingSeparator().toString() + MetadataBuilder.METADATAFILENAME);
		// An absolute path is resolved from the workspace root; otherwise it is resolved inside
		// currentProject.
		if (path.isAbsolute()) {
			return ResourcesPlugin.getWorkspace().getRoot().getFile(path);
		}
		return currentProject.getFile(path);
	}

	public void finish() {
		mSearchHandleAccess.finish();
		for (ModelProperties modelProperties : mLoadedProps) {
			modelProperties.release();
		}
	}
}
