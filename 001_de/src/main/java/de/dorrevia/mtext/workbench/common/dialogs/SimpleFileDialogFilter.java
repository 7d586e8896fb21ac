package de.dorrevia.mtext.workbench.common.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class SimpleFileDialogFilter extends AbstractWorkspaceFileDialogFilter
{
	private final List<String> mAllowedExtensions;
	private final boolean mAllowedAllExtensions;
	public static final String[] ALL_EXTENSIONS = new String[0];
	private final String[] INTERNAL_FOLDERS = new String[] { "_activation", ".modelsearchtree" };

	/**
	 * Konstruktor mit nur der Angabe der erlaubten Dateiendungen.
	 */
	public SimpleFileDialogFilter(IProject rootProject, String[] allowedExtensions)
	{
		this(rootProject, true, false, null, allowedExtensions);
	}

	/**
	 * Es werden keine Projekte gefiltert, sondern alle Projekte anhand der
	 * Projektreferenzen berechnet, die vom angegebenen Projekt aus ermittelt
	 * werden.
	 *
	 * @param rootProject
	 *            identifiziert das Startprojekt bzw. das "Hauptprojekt"
	 * @param updateProjectReferences
	 *            wird an den Basisfilter weitergegeben
	 * @param invertedReferences
	 *            gibt an, ob für das Finden der anderen referenzierten Projekte
	 *            nach in die falsche Richtung beachtet werden soll ("rückwärts"
	 *            - also nicht markierte Projekte, die das markierte Projekt
	 *            referenzieren)
	 */
	public SimpleFileDialogFilter(IProject rootProject, boolean updateProjectReferences, boolean invertedReferences, IProject[] allowedProjects,
						String[] allowedExtensions)
	{
		super(rootProject, updateProjectReferences, invertedReferences, allowedProjects);

		// ALL_EXTENSIONS is compared by identity. Any other empty array allows no extension, so no
		// file is accepted.
		if (allowedExtensions != null && allowedExtensions != ALL_EXTENSIONS)
		{
			mAllowedExtensions = new ArrayList<String>(allowedExtensions.length);
			for (String extension : allowedExtensions)
			{
				// Lower-cased here and in accept, so matching ignores case.
				mAllowedExtensions.add(extension.toLowerCase());
			}
			mAllowedAllExtensions = false;
		}
		else
		{
			mAllowedExtensions = null;
			mAllowedAllExtensions = true;
		}
	}

	@Override
	public boolean accept(IFile file)
	{
		if (mAllowedAllExtensions)
			return true;

		String fileExtension = file.getFileExtension();
		if (fileExtension != null)
			fileExtension = fileExtension.toLowerCase();
		// A file without an extension never matches, because the list holds no null.
		if (mAllowedExtensions != null && mAllowedExtensions.contains(fileExtension))
			return true;
		return false;
	}

	@Override
	public boolean accept(IContainer container)
	{
		// Internal folders are hidden by name, ignoring case.
		for (String intFolder : INTERNAL_FOLDERS)
		{
			if (intFolder.equalsIgnoreCase(container.getName()))
				return false;
		}
		return true;
	}

	@Override
	public boolean isShowPreview()
	{
		// Endungen werden wie von getFileExtension() ohne Punkt gespeichert
		if (mAllowedExtensions != null && mAllowedExtensions.contains("jpg"))
		{
			return true;
		}
		return false;
	}
}
