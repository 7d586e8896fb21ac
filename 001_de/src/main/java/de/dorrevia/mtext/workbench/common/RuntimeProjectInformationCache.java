/*
 * Caches the runtime project information parsed from each project's .project.configuration file,
 * keyed by project. get reuses the cached entry while the file's modification stamp is unchanged,
 * and otherwise rereads it through read and stores the new result. read parses through the factory
 * and yields null when the file is missing, inaccessible or fails with an I/O or core error. The
 * map is a plain HashMap.
 */
package de.dorrevia.mtext.workbench.common;

import de.dorrevia.mtext.docstore.model.project.RuntimeProjectInformationBase;
import de.dorrevia.mtext.docstore.model.project.RuntimeProjectInformationFactoryBase;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Reads and caches the runtime information
 */
public class RuntimeProjectInformationCache {
	private static class Data {
		// ----- Private Members -----
		private final long mModification;
		private final RuntimeProjectInformationBase mInfo;

		// ----- Constructors & Destructor -----
		Data(long modification, RuntimeProjectInformationBase info) {
			mModification = modification;
			mInfo = info;
		}

		// ----- Public Methods -----
		long getModification() {
			return mModification;
		}

		RuntimeProjectInformationBase getInfo() {
			return mInfo;
		}
	}

	// ----- Private Members -----
	private final RuntimeProjectInformationFactoryBase mFactory = new RuntimeProjectInformationFactoryBase();
	private Map<IProject, Data> mCached = new HashMap<IProject, Data>();

	// ----- Constructors & Destructor -----
	/**
	 * Constructor
	 */
	RuntimeProjectInformationCache() {
	}

	// ----- Public Methods -----
	public RuntimeProjectInformationBase get(IProject project) {
		IFile file = project.getFile(".project.configuration"); //$NON-NLS-1$
		Data data = mCached.get(project);
		// A null result is cached as well, so a missing file is not checked again until its stamp
		// changes.
		if (data != null && data.getModification() == file.getModificationStamp())
			return data.getInfo();
		data = new Data(file.getModificationStamp(), read(project, file));
		mCached.put(project, data);
		return data.getInfo();
	}

	protected RuntimeProjectInformationBase read(IProject project, IFile file) {
		if (!file.exists() || !file.isAccessible())
			return null;

		try {
			InputStream contents = file.getContents();
			try {
				return mFactory.read(project.getName(), contents);
			}
			finally {
				// Closed in finally so the stream is released even when parsing throws.
				contents.close();
			}

		}
		catch (IOException e) {
			CommonPlugin.logError(getClass(), e.getMessage(), e);
			return null;
		}
		catch (CoreException e){
			CommonPlugin.logError(getClass(), e.getMessage(), e);
			return null;			
		}
	}
}
