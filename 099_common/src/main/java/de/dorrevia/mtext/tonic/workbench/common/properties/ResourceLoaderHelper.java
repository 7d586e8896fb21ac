/*
 * Builds resource loader contexts for an editor input and maps editor inputs to workspace files. A
 * context's loadResource finds the input's file on each call and loads the named resource from the
 * folder named after that file's project. Listing and translation lookups go straight to the same
 * loader. Each context gets its own loader over a new DefaultResourceProvider built from the
 * common plugin's resource caches.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.DefaultResourceProvider;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IStorageEditorInput;

/**
 * Helper methods to load resources relative to the project of an editor input.
 */

public class ResourceLoaderHelper {
	public static ResourceLoaderContext getResourceLoaderContext(IEditorInput input) {
		ResourceLoaderContext resourceLoaderContext = new ResourceLoaderContext() {
			// Created once for each context, so all three lookups share one loader and one
			// provider.
			private ResourceLoader mResourceLoader = new ResourceProviderResourceLoader(getResourceProvider());

			@Override
			public Resource loadResource(FolderName base, DocumentName resourceName) throws ResourceLoaderException {

				// The file is looked up again on every call instead of being captured when the
				// context is built.
				IFile currentFile = getCurrentFile(input);
				if (currentFile == null) {
					throw new ResourceLoaderException("The editor input does not map to a workspace file.");
				}

				// The base argument is ignored here: the folder always comes from the project
				// name, and null is passed as the loader's third argument.
				return mResourceLoader.loadResource(FolderName.fromProjectName(currentFile.getProject().getName()),
						resourceName, null);
			}

			public DocumentName[] findTranslationResources(DocumentName resourceName)
					throws ResourceLoaderException, ResourceLoadPendingException {
				return mResourceLoader.findTranslationResources(resourceName);
			}

			@Override
			public DocumentName[] listResources(FolderName base, DocumentName resourceName)
					throws ResourceLoaderException, ResourceLoadPendingException {
				return mResourceLoader.listResources(base, resourceName);
			}

			public ResourceLoader getResourceLoader() {
				return mResourceLoader;
			}
		};
		return resourceLoaderContext;

	}

	private static IResourceProvider getResourceProvider() {
		IResourceProvider mResourceProvider = new DefaultResourceProvider(
				CommonPlugin.getInstance().getResourceCaches());
		return mResourceProvider;
	}

	/**
	 * Return the <tt>IFile</tt> for the editor input provided.
	 * 
	 * @param input
	 *            The editor input.
	 * @return The file to the editor input.
	 */
	public static IFile getCurrentFile(IEditorInput input) {
		if (input != null) {
			// Adapting comes first; passing true lets the adapter manager activate plug-ins to
			// find an IFile adapter.
			IFile file = Adapters.adapt(input, IFile.class, true);
			if (file != null) {
				return file;
			}
		}
		// Fallback for inputs that do not adapt to IFile: the storage's full path is mapped to a
		// workspace file, and a null path or a CoreException yields null.
		if (input instanceof IStorageEditorInput) {
			IStorageEditorInput storageInput = (IStorageEditorInput) input;
			IPath path = null;
			try {
				path = storageInput.getStorage().getFullPath();

				if (path == null) {
					return null;
				} else {
					// The workspace root returns a file handle here, which need not point to an
					// existing file.
					return ResourcesPlugin.getWorkspace().getRoot().getFile(path);
				}
			} catch (CoreException e) {
				return null;
			}
		}
		return null;
	}
}
