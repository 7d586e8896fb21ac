/*
 * Loads template and model workspace files into document trees for the multilingual tool, and
 * names them by their workspace path.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.multilingual.MultilingualTool;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/**
 * {@link MultilingualTool.ResourceProvider} for reading template and model files in the workspace.
 */
class TonicTranslationsResourceProvider implements MultilingualTool.ResourceProvider<IFile> {
	private final DocumentIO mLoader = new DocumentIO();

	@Override
	public Element<?, ?> load(IFile resource) throws IOException, SerializationException {
		try {
			// The extension, ignoring case, picks the reader, and any other extension fails with
			// an IOException; a workspace CoreException is rethrown as an IOException that keeps
			// its message and cause.
			if ("template".equalsIgnoreCase(resource.getFileExtension())) {
				return mLoader.readTemplate(resource, false);
			} else if ("model".equalsIgnoreCase(resource.getFileExtension())) {
				return mLoader.readModel(resource);
			} else {
				throw new IOException("File type not supported");
			}
		} catch (CoreException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public String getRelativeName(IFile resource) {
		// The full workspace path begins with the project name, for example
		// /Project/docs/a.template.
		return resource.getFullPath().toString();
	}
}
