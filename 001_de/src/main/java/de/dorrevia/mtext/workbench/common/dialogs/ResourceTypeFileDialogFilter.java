package de.dorrevia.mtext.workbench.common.dialogs;

import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Konkrete Klasse, die als {@link IFileDialogFilter} die passenden Projekte und
 * Dateidialoge filtert
 *
 * Projekte und Dateien werden standardmäßig abhängig des Projektes gefiltert,
 * in dem der Anwender sich befindet. Dies bedeutet, dass neben dem
 * Wurzelprojekt gegebenenfalls dessen Abhängigkeiten verwendet werden,
 * evtl. auch abhängige Projekte.
 *
 * Will man zusätzlich Datei-Typen filtern, so sollte man die Klasse erben und
 * accept() erweitern.
 *
 * Wird kein Basisprojekt angegeben (=null), so wird "mShowAll" aktiviert.
 *
 * Standardmäßig sind alle Dateitypen erlaubt, sofern keine Ressourcen-Typen
 * angegeben werden.
 */
public class ResourceTypeFileDialogFilter implements IFileDialogFilter
{
	private final IProject mRootProject;
	private Set<IProject> mAllowedProjects = new HashSet<IProject>();
	private final List<WorkbenchResourceType> mAllowedResourceTypes;
	private boolean mShowAll;
	private final boolean mUpdateProjectReferences;

	/**
	 * Gibt an, ob die Projektreferenzen in die falsche Richtung beachtet werden
	 * (also nicht markierte Projekte, die das markierte Projekt referenzieren)
	 */
	private final boolean mInvertedReferences;

	/**
	 *
	 * @param rootProject
	 *            identifiziert das Startprojekt bzw. das "Hauptprojekt"
	 * @param allowedResourceType
	 *            der erlaubte Ressourcen-Typ. Ist ein Wert angegeben, so
	 *            werden alle anderen Typen gefiltert.
	 */
	public ResourceTypeFileDialogFilter(IProject rootProject, WorkbenchResourceType allowedResourceType)
	{
		this(rootProject, false, allowedResourceType);
	}

	/**
	 * Ist für den Dateifilter von einem speziellen Projekt aus zuständig.
	 *
	 * @param rootProject
	 *            identifiziert das Startprojekt bzw. das "Hauptprojekt"
	 * @param invertedReferences
	 *            gibt an, ob für das Finden der anderen referenzierten Projekte
	 *            nach in die falsche Richtung beachtet werden soll ("rückwärts"
	 *            - also nicht markierte Projekte, die das markierte Projekt
	 *            referenzieren)
	 * @param allowedResourceType
	 *            der erlaubte Ressourcen-Typ.
	 */
	public ResourceTypeFileDialogFilter(IProject rootProject, boolean invertedReferences, WorkbenchResourceType allowedResourceType)
	{
		this(rootProject, invertedReferences, allowedResourceType != null ? new WorkbenchResourceType[] { allowedResourceType } : null);
	}

	/**
	 * Ist für den Dateifilter von einem speziellen Projekt aus zuständig.
	 *
	 * Es werden keine Projekte gefiltert, sondern alle Projekte anhand der
	 * Projektreferenzen berechnet, die vom angegebenen Projekt aus ermittelt
	 * werden.
	 *
	 * @param rootProject
	 *            identifiziert das Startprojekt bzw. das "Hauptprojekt"
	 * @param allowedResourceTypes
	 *            die erlaubten Ressourcen-Typen.
	 */
	public ResourceTypeFileDialogFilter(IProject rootProject, WorkbenchResourceType[] allowedResourceTypes)
	{
		this(rootProject, true, false, null, allowedResourceTypes);
	}

	/**
	 * Ist für den Dateifilter von einem speziellen Projekt aus zuständig.
	 *
	 * Es werden keine Projekte gefiltert, sondern alle Projekte anhand der
	 * Projektreferenzen berechnet, die vom angegebenen Projekt aus ermittelt
	 * werden.
	 *
	 * @param rootProject
	 *            identifiziert das Startprojekt bzw. das "Hauptprojekt"
	 * @param invertedReferences
	 *            gibt an, ob für das Finden der anderen referenzierten Projekte
	 *            nach in die falsche Richtung beachtet werden soll ("rückwärts"
	 *            - also nicht markierte Projekte, die das markierte Projekt
	 *            referenzieren)
	 * @param allowedResourceTypes
	 *            die erlaubten Ressourcen-Typen.
	 */
	public ResourceTypeFileDialogFilter(IProject rootProject, boolean invertedReferences, WorkbenchResourceType[] allowedResourceTypes)
	{
		// Forward references update project references. Inverted references do not.
		this(rootProject, !invertedReferences, invertedReferences, null, allowedResourceTypes);
	}

	/**
	 * Ist für den Dateifilter von einem speziellen Projekt aus zuständig.
	 *
	 * Es werden keine Projekte gefiltert, sondern mit dem angegebenen Feld
	 * {@code allowedProjects} auf zulässige gesetzt, sowie mit
	 * {@code allowedResourceTypes} auf erlaubte Ressourcen-Typen gesetzt.
	 *
	 * @param rootProject
	 *            identifiziert das Startprojekt bzw. das "Hauptprojekt"
	 * @param allowedProjects
	 *            die auswählbaren Projekte. Ist der Parameter null, so werden
	 *            die vom rootProjekt referenzierten Projekte berechnet.
	 * @param allowedResourceTypes
	 *            die erlaubten Ressourcen-Typen.
	 */
	public ResourceTypeFileDialogFilter(IProject rootProject, IProject[] allowedProjects, WorkbenchResourceType[] allowedResourceTypes)
	{
		this(rootProject, true, false, allowedProjects, allowedResourceTypes);
	}

	public ResourceTypeFileDialogFilter(IProject rootProject, boolean updateProjectReferences, boolean invertedReferences, IProject[] allowedProjects,
						WorkbenchResourceType[] allowedResourceTypes)
	{
		// A fragment project is replaced by its host as root. The fragment itself stays allowed,
		// and the reference walk starts from the host.
		if (WorkspaceResourceUtils.isFragmentProject(rootProject))
		{
			mRootProject = WorkspaceResourceUtils.getFragmentHost(rootProject);
			mAllowedProjects.add(rootProject);
		}
		else
		{
			mRootProject = rootProject;
		}
		mUpdateProjectReferences = updateProjectReferences;
		// null allows every resource type. The array is copied, so later changes to the caller's
		// array do not affect the filter.
		mAllowedResourceTypes = allowedResourceTypes != null ? new ArrayList<WorkbenchResourceType>(Arrays.asList(allowedResourceTypes)) : null;
		mInvertedReferences = invertedReferences;
		// Explicit projects replace the reference walk. With a fragment root, the fragment added
		// above is kept in addition.
		if (allowedProjects != null)
		{
			for (int i = 0; i < allowedProjects.length; i++)
			{
				mAllowedProjects.add(allowedProjects[i]);
			}
		}
		else
		{
			initializeAllowedProjects(mRootProject);
		}
	}

	@Override
	public boolean accept(IFile file)
	{
		WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType(file);
		{
			// Only models whose name starts with '#' pass. Every other model is rejected before
			// the type check.
			if (WorkbenchResourceType.MODEL.equals(resourceType) && !file.getName().startsWith("#"))
				return false; // die Standard Modelle ignorieren
		}
		// With a type list, a file whose type is not listed is rejected.
		if (mAllowedResourceTypes != null && !mAllowedResourceTypes.contains(resourceType))
			return false;
		return true;
	}

	@Override
	public boolean accept(IProject project)
	{
		// Show-all overrides the computed project set. It is set by showAll or when the root
		// project is null.
		if (mShowAll || mAllowedProjects.contains(project))
			return true;
		return false;
	}

	@Override
	public boolean accept(IContainer container)
	{
		return true;
	}

	@Override
	public void showAll(boolean show)
	{
		mShowAll = show;
	}

	@Override
	public IProject getRootProject()
	{
		return mRootProject;
	}

	/**
	 * Initialisiert die Felder, die die Auswahl filtern
	 *
	 * @param rootProject
	 */
	private void initializeAllowedProjects(IProject rootProject)
	{
		if (rootProject != null)
		{
			if (WorkspaceResourceUtils.isFragmentProject(rootProject))
				rootProject = WorkspaceResourceUtils.getFragmentHost(rootProject);
			// The contains check visits each project once and stops the recursion on cyclic
			// references.
			if (!mAllowedProjects.contains(rootProject))
			{
				mAllowedProjects.add(rootProject);
				List<IProject> fragmentProjects = WorkspaceResourceUtils.getFragmentProjects(rootProject);
				if (fragmentProjects != null)
					mAllowedProjects.addAll(fragmentProjects);

				// Either referencing or referenced projects are followed, never both, recursively
				// through all levels.
				if (mInvertedReferences)
				{
					for (IProject project : rootProject.getReferencingProjects())
						initializeAllowedProjects(project);
				}
				else
				{
					try
					{
						for (IProject project : rootProject.getReferencedProjects())
							initializeAllowedProjects(project);
					}
					catch (CoreException e)
					{
						// Referenzen nicht ermittelbar, werden ignoriert
					}
				}
			}
		}
		else
		{
			// A null root means no project restriction at all.
			mShowAll = true;
		}
	}

	@Override
	public boolean isShowAllButtonNeeded()
	{
		// The button is offered only when there is a root project to restrict by.
		if (mRootProject != null)
			return true;
		return false;
	}

	@Override
	public String getShowAllButtonLabel()
	{
		return Messages.getString("WorkspaceFileDialog.ALL_PROJECTS");
	}

	@Override
	public boolean isShowPreview()
	{
		for (WorkbenchResourceType type : WorkspaceFileDialogPage.SUPPORTED_PREVIEW_TYPES)
		{
			// The preview is on if all types are allowed or if any supported preview type is
			// allowed.
			if (mAllowedResourceTypes == null || mAllowedResourceTypes.contains(type))
				return true;
		}
		return false;
	}

	@Override
	public boolean isUpdateProjectReferences()
	{
		return mUpdateProjectReferences;
	}

	/**
	 * Liefert die erlaubten Ressourcen-Typen als nicht-veränderbare Liste
	 */
	protected List<WorkbenchResourceType> getAllowedResourceTypes()
	{
		// Callers get a read-only view. null still means every type is allowed.
		return mAllowedResourceTypes == null ? null : Collections.unmodifiableList(mAllowedResourceTypes);
	}

}
