/*
 * Builds refactoring changes that update the translations of every metadata container file in a
 * project for a given list of locales. updateTranslations walks the project's resource tree with a
 * visitor that records one MetadataTranslationChange per metadata container file. It then asks
 * each recorded change to prepare itself for the locales and returns them as an array. A fresh
 * visitor is created per call, so nothing carries over between calls.
 */
package de.dorrevia.mtext.workbench.datamapping.refactoring;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.project.TranslationChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ltk.core.refactoring.Change;

public class MetadataTranslationUpdater implements TranslationChangeListener
{
	private static class ListMetadata implements IResourceVisitor
	{
		private final ArrayList<DataModelTranslationChange> mList = new ArrayList<DataModelTranslationChange>();

		public boolean visit(final  IResource resource) throws CoreException
		{
			if(resource instanceof IFile)
			{
				final WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType((IFile)resource);
				if(WorkbenchResourceType.METADATA_CONTAINER.equals(resourceType))
					mList.add(new MetadataTranslationChange((IFile) resource));
			}
			// Returning true lets the walk descend into every folder, so metadata containers at
			// any depth are found.
			return true;
		}
		
		public Change[] create(final List<Locale> languages) throws CoreException
		{
			// Each change is prepared for the locales before it is returned. A project without
			// metadata containers yields an empty array.
			for(DataModelTranslationChange change: mList)
				change.create(languages);
			return mList.toArray(new Change[mList.size()]);
		}
	}
	
	/*
	 *  (non-Javadoc)
	 * @see de.dorrevia.mtext.workbench.project.TranslationChangeListener#updateTranslations(org.eclipse.core.resources.IProject, java.util.List)
	 */
	public Change[] updateTranslations(final IProject project, final List<Locale> languages) throws CoreException
	{
		final ListMetadata list = new ListMetadata();
		project.accept(list);
		return list.create(languages);
	}

}
