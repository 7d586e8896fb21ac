/*
 * Editor input that holds a source file's content in memory instead of reading it from the
 * workspace file. Content is produced on demand by loadSourceContent: a preset initial content
 * wins, otherwise the SourceContentProvider builds it from the configuration's parameter. The
 * first load call sets a loaded flag that equals and hashCode depend on, so an input compares
 * differently before and after loading. An already parsed Document, positions, errors and resource
 * provider can be handed in at construction and later dropped with clearContent.
 */
package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.PositionsMap;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.workbench.common.util.MemoryBasedEditorInput;

import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IFileEditorInput;

/**
 * getContents always yields an empty stream and exists is false; the workspace file serves only as
 * save-as target, getFile result and name fallback.
 */
public class LoadingSourceContentEditorInput extends MemoryBasedEditorInput
		implements IFileEditorInput {
	private SourceContentProvider mSourceContentProvider;
	private ILoadingSourceContentEditorInputConfiguration mConfiguration;
	/**
	 * Set by the first loadSourceContent call and never reset, not even by clearContent; it
	 * decides which branch equals takes.
	 */
	private boolean mLoaded;
	private Document mDocument;
	private PositionsMap mPositions;
	private SourceContent mInitialContent;
	private List<MTextFormatException> mErrors;
	private IResourceProvider mResourceProvider;

	/**
	 * Any of the last five arguments may be null; the four-argument constructor passes null for
	 * all of them.
	 */
	public LoadingSourceContentEditorInput(
			SourceContentProvider sourceContentProvider,
			IFile file,
			String name,
			ILoadingSourceContentEditorInputConfiguration configuration,
			Document document, PositionsMap positionsMap, SourceContent initialContent,
			List<MTextFormatException> errors,
			IResourceProvider resourceProvider) {
		super(name, name);
		setSaveAsFile(file);
		this.mSourceContentProvider = sourceContentProvider;
		this.mConfiguration = configuration;
		this.mDocument = document;
		this.mInitialContent = initialContent;
		this.mPositions = positionsMap;
		this.mErrors = errors;
		this.mResourceProvider = resourceProvider;
	}

	public LoadingSourceContentEditorInput(
			SourceContentProvider sourceContentProvider,
			IFile file,
			String name,
			ILoadingSourceContentEditorInputConfiguration configuration) {
		this(sourceContentProvider, file, name, configuration, null, null,
				null, null, null);
	}

	public SourceContent getInitialContent() {
		return mInitialContent;
	}

	public void setInitialContent(SourceContent sourceContent) {
		this.mInitialContent = sourceContent;
	}

	/**
	 * The resProvider argument, not the stored mResourceProvider, reaches the content provider.
	 * The loaded flag is set before either branch, so it stays set even when createSourceContent
	 * throws CoreException. Without a configuration the provider receives a null parameter.
	 */
	public SourceContent loadSourceContent(IResourceProvider resProvider)
			throws CoreException {
		mLoaded = true;
		if (mInitialContent != null) {
			return mInitialContent;
		} else {
			Object parameter;
			if (mConfiguration != null) {
				parameter = mConfiguration.getCreateContentParameter();
			} else {
				parameter = null;
			}
			return mSourceContentProvider.createSourceContent(resProvider,
					parameter);
		}
	}

	@Override
	public String getName() {
		// Falls back to the save-as file's name when no explicit name was set.
		return super.isNameSet() ? super.getName() : getSaveAsFile().getName();
	}

	@SuppressWarnings("deprecation")
	@Override
	public InputStream getContents() throws CoreException {
		// Returns an empty stream rather than the file's bytes; the real content comes from
		// loadSourceContent.
		return new StringBufferInputStream("");
	}

	@Override
	public IFile getFile() {
		return getSaveAsFile();
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	/**
	 * Only the loaded flag and, for loaded inputs, the names decide equality; provider,
	 * configuration and held content are ignored, so any two unloaded inputs are equal. Example:
	 * two loaded inputs both named "a" are equal, while a loaded and an unloaded input never are.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (getClass() != o.getClass()) {
			return false;
		}
		final LoadingSourceContentEditorInput other = (LoadingSourceContentEditorInput) o;
		// If this input is unloaded, the other must be unloaded too and names are ignored. If it
		// is loaded, the other must be loaded too and the names are compared.
		if (!mLoaded) {
			if (other.mLoaded) {
				return false;
			}
		} else {
			if (!other.mLoaded || !this.getName().equals(other.getName())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The name counts only when loaded, as equals ignores it for unloaded inputs.
		result = prime * result + ((!mLoaded || getName() == null) ? 0 : getName().hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + ((mLoaded) ? 1231 : 1237);
		return result;
	}

	public ILoadingSourceContentEditorInputConfiguration getConfiguration() {
		return this.mConfiguration;
	}

	public Document getDocument() {
		return this.mDocument;
	}

	public PositionsMap getPositions() {
		return this.mPositions;
	}

	/**
	 * Drops the held content and errors so a later loadSourceContent asks the provider again; the
	 * loaded flag, configuration and content provider are kept.
	 */
	public void clearContent() {
		this.mInitialContent = null;
		this.mDocument = null;
		this.mPositions = null;
		this.mErrors = null;
		this.mResourceProvider = null;
	}

	public List<MTextFormatException> getErrors() {
		return this.mErrors;
	}

	@Override
	public boolean exists() {
		return false;
	}

	public SourceContentProvider getSourceContentProvider() {
		return this.mSourceContentProvider;
	}

	public IResourceProvider getResourceProvider() {
		return this.mResourceProvider;
	}
}
