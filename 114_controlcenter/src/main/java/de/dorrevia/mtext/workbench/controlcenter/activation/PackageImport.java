/*
 * Imports a zip archive into the workspace. Entries under a top-level "lib" or "img" folder are
 * written as files into a workspace project, created if needed, or into a given destination; all
 * other entries are ignored. Each file name and its content may pass through a compatibility
 * converter, "lib" names are normalized, and "lib" files are set to UTF-8. An I/O or resource
 * error stops the import and shows an error message, leaving files already written in place.
 */
package de.dorrevia.mtext.workbench.controlcenter.activation;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.nature.MTextNature;
import de.dorrevia.mtext.workbench.common.util.CompatibilityConverters;
import de.dorrevia.mtext.workbench.common.wizard.NewMTextProjectWizard;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public class PackageImport {
  private static final String IMG_PROJECT_NAME = Messages.getString("PackageImport.RESOURCE_PROJECT_NAME");

  private final static int BUFFER_SIZE = 2048;

  byte[] buffer = new byte[BUFFER_SIZE];
  private static final int LIB_FILE = 1;
  private static final int IMG_FILE = 2;

  public void runImport(File file, IPath destination, boolean overwrite, IProgressMonitor monitor) {
    try (ZipFile zipFile = new ZipFile(file, ZipFile.OPEN_READ)) {
      Enumeration zipFileEntries = zipFile.entries();
      CompatibilityConverters converters = new CompatibilityConverters();
      while (zipFileEntries.hasMoreElements()) {
        ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
        if (entry.isDirectory())
          continue;

        String currentEntry = entry.getName();
        // Entry paths are split on '/', and only if that yields a single segment on '\\', so
        // archives written with either separator are handled.
        String[] entryPath = currentEntry.split("/");
        if (entryPath.length == 1)
          entryPath = currentEntry.split("\\\\");

        int pathCounter = 0;
        // A leading separator produces an empty first segment, which is skipped.
        if (entryPath[0].length() == 0)
          pathCounter++;

        String inProjectPath = "";

        String entryType = entryPath[pathCounter++];
        int fileType;
        IPath targetPath;
        if (entryType.equalsIgnoreCase("lib")) {
          fileType = LIB_FILE;
          if (destination == null) {
            // Without a destination, the segment after "lib" names the target project. With a
            // destination, that segment is not consumed and becomes a folder under the
            // destination. For example, "lib/Proj/sub/name" goes to project "Proj" as
            // "sub/NAME.mtx", or to "<destination>/Proj/sub/NAME.mtx".
            targetPath = getEntryProjectPath(entryPath[pathCounter++], monitor);
          } else {
            targetPath = destination;
          }
        } else if (entryType.equalsIgnoreCase("img")) {
          fileType = IMG_FILE;
          if (destination == null) {
            targetPath = getEntryProjectPath(IMG_PROJECT_NAME, monitor);
          } else {
            targetPath = destination;
          }
        } else {
          continue;
        }

        // All segments between the type (and project) segment and the last one become the folder
        // path inside the target.
        while (pathCounter < entryPath.length - 1) {
          inProjectPath = inProjectPath + entryPath[pathCounter++] + "/";
        }

        String fileName = entryPath[pathCounter];

        CompatibilityConverters.IConverter converter = converters.getConverter(fileName);

        if (converter != null) {
          fileName = converter.convertFileName(fileName);
        }

        if (fileType == LIB_FILE) {
          fileName = checkFilename(fileName);
        }
        inProjectPath = inProjectPath + fileName;

        IPath targetFilePath = targetPath.append(inProjectPath);
        // Entries whose resolved path does not lie strictly below the target container are
        // skipped.
        if (!targetPath.isPrefixOf(targetFilePath) || targetFilePath.segmentCount() <= targetPath.segmentCount()) {
          continue;
        }

        IFile targetFile = ResourcesPlugin.getWorkspace().getRoot().getFile(targetFilePath);
        createParentFolder(targetFile);

        InputStream is = new BufferedInputStream(zipFile.getInputStream(entry));
        if (converter != null) {
          is = converter.convertFileContents(is);
        }
        // An existing file is replaced only when overwrite is set; otherwise it stays unchanged.
        if (targetFile.exists()) {
          if (overwrite) {
            targetFile.setContents(is, IFile.FORCE, monitor);
          }
        } else {
          targetFile.create(is, true, monitor);
        }

        // The charset is set explicitly only when the parent's default is not already UTF-8.
        if ((fileType == LIB_FILE) && !"UTF-8".equals(targetFile.getParent().getDefaultCharset())) {
          targetFile.setCharset("UTF-8", monitor);
        }

      }
    } catch (IOException e) {
      CommonPlugin.errorMessage(getClass(), Messages.getString("PackageImport.IMPORT_FAILED_TITLE"), e.getLocalizedMessage());
    } catch (CoreException e) {
      CommonPlugin.errorMessage(getClass(), Messages.getString("PackageImport.IMPORT_FAILED_TITLE"), e.getLocalizedMessage());
    }
  }

  /**
   * Names without extension, and '#' names not ending in ".mtxm", are upper-cased
   * and get ".mtxm" ('#' names) or ".mtx" appended.
   */
  private String checkFilename(String fileName) {
    // For example, "abc" becomes "ABC.mtx" and "#abc.txt" becomes "#ABC.TXT.mtxm", while "x.y" and
    // "#a.mtxm" are kept as they are.
    if (fileName.lastIndexOf('.') < 0 || (fileName.startsWith("#") && !fileName.endsWith(".mtxm"))) {
      fileName = fileName.toUpperCase();
      if (fileName.startsWith("#"))
        fileName = fileName + ".mtxm";
      else {
        fileName = fileName + ".mtx";
      }
    }
    return fileName;
  }

  /**
   * Creates missing ancestor folders from the top down by recursing before creating each one; the
   * recursion stops at the project or workspace root, since neither is a folder.
   */
  private void createParentFolder(IResource child) throws CoreException {
    IContainer parent = child.getParent();
    if (parent instanceof IFolder && parent != null) {
      IFolder folder = (IFolder) parent;
      if (!folder.exists()) {
        createParentFolder(folder);
        folder.create(true, true, null);
      }
    }
  }

  private IPath getEntryProjectPath(String projectName, IProgressMonitor monitor) throws CoreException {
    String entryProjectName = projectName;
    IProject entryProject = ResourcesPlugin.getWorkspace().getRoot().getProject(entryProjectName);

    // A new project is created, opened and given the nature. If adding the nature fails, the error
    // is logged and rethrown, which ends the import.
    if (!entryProject.exists()) {
      entryProject.create(monitor);
      entryProject.open(monitor);
      try {
        MTextNature.addToProject(entryProject);
      } catch (CoreException e) {
        CommonPlugin.logError(NewMTextProjectWizard.class, "Adding M/TEXT nature failed.", e);
        throw e;
      }
    }

    // An existing but closed project is opened so that files can be written into it.
    if (!entryProject.isOpen()) {
      entryProject.open(monitor);
    }

    return entryProject.getFullPath();
  }

}
