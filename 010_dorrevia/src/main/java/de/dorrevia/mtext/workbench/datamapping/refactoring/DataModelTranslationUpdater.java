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

/**
 * DataModelTranslationUpdater searches for all datamodels in a project and creates change
 * proposals for the datamodel translations for the refactoring api.
 */
public class DataModelTranslationUpdater implements TranslationChangeListener
{
	public DataModelTranslationUpdater()
	{
	}

	/**
	 * Visits all datamodels in the {@link IProject} and creates a translation change for each of
	 * them using the given list of languages.
	 *
	 * @return list of datamodel translation updates
	 */
	@Override
	public Change[] updateTranslations(IProject currentProject, List<Locale> newSupportedLanguages)
			throws CoreException
	{
		// The project walk first records one change per datamodel file. The languages are applied
		// only after the whole walk has finished.
		ListMetadata list = new ListMetadata();
		currentProject.accept(list);
		return list.create(newSupportedLanguages);
	}

	private static class ListMetadata implements IResourceVisitor
	{
		private final ArrayList<DataModelTranslationChange> mList =
				new ArrayList<DataModelTranslationChange>();

		public ListMetadata()
		{
		}

		/**
		 * Returning true for every resource makes the visitor descend into all folders. Only files
		 * of type DATA_MODEL are recorded.
		 */
		@Override
		public boolean visit(IResource resource) throws CoreException
		{
			if( resource instanceof IFile )
			{
				WorkbenchResourceType resourceType =
						WorkbenchResourceType.getResourceType((IFile) resource);
				if( WorkbenchResourceType.DATA_MODEL.equals(resourceType) )
				{
					mList.add(new DataModelTranslationChange((IFile) resource));
				}
			}
			return true;
		}

		/**
		 * Every change is created with the languages before it is returned. A project without
		 * datamodels yields an empty array.
		 */
		public Change[] create(List<Locale> languages) throws CoreException
		{
			for( DataModelTranslationChange change : mList )
			{
				change.create(languages);
			}
			return mList.toArray(new Change[mList.size()]);
		}
	}
}
