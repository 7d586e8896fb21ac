/*
 * Converts between Eclipse workspace resources and backslash-separated document-name strings.
 * convertToText produces either a project-relative path or an absolute form led by two backslashes
 * and the project name. convertToResource turns such a name back into a file handle, resolving it
 * in its own project or relative to a given base project.
 */
package de.dorrevia.mtext.workbench.common.provider;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;

public class PathConverter {
	public static String convertToText(IResource resource, boolean relativePath) {
		IProject project = resource.getProject();
		String path = resource.getProjectRelativePath().toString();
		// For example, "forms/a.xml" becomes "forms\a.xml".
		path = path.replace("/", "\\");
		if (relativePath) {
			return path;
		} else {
			String projectName = project.getName();
			DocumentName name = new DocumentName(path);
			// For example, project "p" yields "\\p\" followed by the document's full name.
			return "\\\\" + projectName + "\\" + name.getFullName();
		}
	}

	public static IResource convertToResource(IProject base, String documentNameStr) {
		IResource result = null;
		if (documentNameStr != null) {
			DocumentName documentName = DocumentName.fromResourceName(documentNameStr);
			FolderName folderName = documentName.getFolderName();
			// Names carrying their own project are resolved there; other names are relative to
			// base and give null when base is null.
			if (folderName.isProjectSubfolder()) {
				String projectName = folderName.getProjectName();
				IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
				IProject project = root.getProject(projectName);
				String path = folderName.getProjectRelativePath().toString();
				path = path.replace('\\', '/');
				path = path + "/" + documentName.getName();
				// getFile only returns a handle, so the file need not exist.
				result = project.getFile(path);
			} else {
				if (base != null) {
					String path = documentName.getFullName().toString();
					path = path.replace('\\', '/');
					result = base.getFile(path);
				}
			}
		}
		return result;
	}
}
