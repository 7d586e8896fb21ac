package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Internal helper class to store relevant paths. It matters if the path begins with one or two backslashes or if it
 * includes or is without shared library folder.
 */
public class UpdateLinksPaths {
  /**
   * The old absolute filename with backslashes segments separation.
   */
  public String oldAbsoluteFileName;

  /**
   * The old relative filename with backslashed segments separation without the project itself.
   */
  public String oldRelativeInProjectFileName;

  /**
   * The new absolute filename with backslashes segments separation.
   */
  public String newAbsoluteFileName;

  /**
   * The new relative filename with backslashed segments separation without the project itself.
   */
  public String newRelativeInProjectFileName;

  /**
   * Stores the old filename without extension and without path.
   */
  public String oldFileNameOnly;

  /**
   * Stores the new filename without extension and without path.
   */
  public String newFileNameOnly;

  /**
   * Same as oldAbsoluteFileName but with a correct library folder element.
   */
  public String oldAbsoluteFileNameWithLibFolder;

  /**
   * Same as newAbsoluteFileName but with a correct library folder element.
   */
  public String newAbsoluteFileNameWithLibFolder;

  /**
   * Only the four main paths are printed; the library folder and name-only fields are left out.
   */
  @Override
  public String toString() {
    return "Paths(" + "oldAbsoluteFileName: " + oldAbsoluteFileName + ", oldRelativeInProjectFileName: "
        + oldRelativeInProjectFileName + ", newAbsoluteFileName: " + newAbsoluteFileName
        + ", newRelativeInProjectFileName: " + newRelativeInProjectFileName + ")";
  }

  /**
   * Creates the paths object for a rename operation.
   */
  public static UpdateLinksPaths resolveRenamePaths(IResource rootResource, String newFileName, IPath filePath){
    // Example: renaming folder /P/lib (2 segments) to lib2 for file /P/lib/x.txt replaces segment
    // 1, giving P, lib2, x.txt.
    IPath rootPath = rootResource.getFullPath();
    UpdateLinksPaths result = new UpdateLinksPaths();
    String[] segmentsOld = filePath.segments();
    String[] segmentsNew = filePath.segments();
    segmentsNew[rootPath.segmentCount() - 1] = newFileName;

    result.oldAbsoluteFileName = PathUtil.toMTextPath(filePath, true, false);
    // Built by hand from the segments so the renamed segment appears; the example gives
    // \\P\lib2\x.txt.
    result.newAbsoluteFileName = getAbsolutePath(segmentsNew, true);
    result.newRelativeInProjectFileName = getRelativePath(segmentsNew);
    result.oldRelativeInProjectFileName = getRelativePath(segmentsOld);

    calculatePaths(result);
    return result;
  }

  /**
   * Sets the oldAbsoluteFileNameWithLibFolder and newAbsoluteFileNameWithLibFolder attributes by transforming the
   * project name in oldAbsoluteFileName and newAbsoluteFileName into a 'library' folder name.
   */
  private static void calculatePaths(UpdateLinksPaths paths) {
    // Requires oldAbsoluteFileName and newAbsoluteFileName to be set already; every resolve method
    // sets them first.
    String oldPathString = paths.oldAbsoluteFileName;
    // Two leading backslashes become one before parsing, so the path keeps its project as the
    // first segment.
    if (oldPathString.startsWith("\\\\")){
      oldPathString = oldPathString.substring(1);
    }
    IPath oldPath = new Path(PathUtil.toWorkspacePath(oldPathString));
    // The false flag yields the library folder form stored in the WithLibFolder fields.
    paths.oldAbsoluteFileNameWithLibFolder = PathUtil.toMTextPath(oldPath, false, false);

    String newPathString = paths.newAbsoluteFileName;
    if (newPathString.startsWith("\\\\")){
      newPathString = newPathString.substring(1);
    }
    IPath newPath = new Path(PathUtil.toWorkspacePath(newPathString));
    paths.newAbsoluteFileNameWithLibFolder = PathUtil.toMTextPath(newPath, false, false);
    // Must run after both absolute names are set, because the names-only fields are taken from
    // them.
    setFileNameOnly(paths);
  }

  /**
   * Sets the filenames without extension and without path.
   */
  private static void setFileNameOnly(UpdateLinksPaths paths) {
    paths.newFileNameOnly = getFilename(paths.newAbsoluteFileName);
    paths.oldFileNameOnly = getFilename(paths.oldAbsoluteFileName);
  }

  /**
   * Used when old and new full paths are both known, as for a project copy.
   */
  public static UpdateLinksPaths resolvePath(IPath originalFullPath, IPath newFullPath) {
    UpdateLinksPaths result = new UpdateLinksPaths();
    result.oldAbsoluteFileName = PathUtil.toMTextPath(originalFullPath, true, false);
    result.newAbsoluteFileName = PathUtil.toMTextPath(newFullPath, true, false);
    result.oldRelativeInProjectFileName = getRelativePath(originalFullPath.segments());
    result.newRelativeInProjectFileName = getRelativePath(newFullPath.segments());
    calculatePaths(result);
    return result;
  }

  /**
   * Creates the paths corresponding to the given move arguments.
   */
  public static UpdateLinksPaths resolveMovePaths(IResource refactorRootResource, IContainer destinationContainer, IResource resource) {
    // the resource always should be a descendant of the move root resource
    IPath refactorRootResourcePath = refactorRootResource.getFullPath();
    IPath destinationContainerPath = destinationContainer.getFullPath();
    IPath resourcePath = resource.getFullPath();

    return resolveMovePaths(refactorRootResourcePath, destinationContainerPath, resourcePath);
  }

  /**
   * Creates the paths corresponding to the given move arguments. Returns MText backslashed
   */
  static UpdateLinksPaths resolveMovePaths(IPath refactorRootResource, IPath destinationContainerPath, IPath resourcePath) {
    // the resource always should be a descendant of the move root resource
    IPath relativeResourcePath = getRelativePath(refactorRootResource, resourcePath);
    // The moved root keeps its name under the destination.
    String refactorRootResourceName = getLastSegment(refactorRootResource);
    // Example: moving /P/lib into /Q turns /P/lib/sub/x.txt into /Q/lib/sub/x.txt.
    IPath destinationResourceFullPath = destinationContainerPath.append(refactorRootResourceName).append(relativeResourcePath);

    UpdateLinksPaths result = new UpdateLinksPaths();
    result.oldAbsoluteFileName = PathUtil.toMTextPath(resourcePath, true, false);
    result.newAbsoluteFileName = PathUtil.toMTextPath(destinationResourceFullPath, true, false);
    result.oldRelativeInProjectFileName = getRelativePath(resourcePath.segments());
    result.newRelativeInProjectFileName = getRelativePath(destinationResourceFullPath.segments());
    calculatePaths(result);
    return result;
  }

  /**
   * Calculates the paths data for a copy operation.
   */
  static UpdateLinksPaths resolveCopyPaths(IPath destinationContainerPath, IPath resourcePath, String newResourceName) {
    String[] resourceSegments = resourcePath.segments();
    // An empty or missing new name keeps the original name, so /P/a.txt copied to /Q gives
    // /Q/a.txt.
    if (StringUtilities.isEmpty(newResourceName)) {
      newResourceName = resourceSegments[resourceSegments.length - 1];
    }
    IPath destinationResourceFullPath = destinationContainerPath.append(newResourceName);

    UpdateLinksPaths result = new UpdateLinksPaths();
    result.oldAbsoluteFileName = PathUtil.toMTextPath(resourcePath, true, false);
    result.newAbsoluteFileName = PathUtil.toMTextPath(destinationResourceFullPath, true, false);
    result.oldRelativeInProjectFileName = getRelativePath(resourceSegments);
    result.newRelativeInProjectFileName = getRelativePath(destinationResourceFullPath.segments());
    calculatePaths(result);
    return result;
  }

  /**
   * Returns the filename without the path and without the file extension.
   */
  private static String getFilename(String fullpath) {
    IPath path = new Path(PathUtil.toWorkspacePath(fullpath));
    String fileExtension = path.getFileExtension();
    String fullFilename = path.segment(path.segmentCount() - 1);
    if (fileExtension == null) {
      return fullFilename;
    }
    // Example: a.txt has extension txt, so 5 - 3 - 1 = 1 character is kept, giving a.
    String result = fullFilename.substring(0, fullFilename.length() - fileExtension.length() - 1);
    return result;
  }

  /**
   * Returns the string representation of the last segment of the path
   */
  private static String getLastSegment(IPath resoucePath) {
    String[] resoucePathSegments = resoucePath.segments();
    // The path must have at least one segment.
    return resoucePathSegments[resoucePathSegments.length - 1];
  }

  /**
   * Returns an absolute path for an M-Text project based on the given segments. Backslashes as separators. If the flag
   * useDoubleSlashes is true, two leading slashes are used in the new path, if not, a correct library folder name is
   * included.
   */
  protected static String getAbsolutePath(String[] segments, boolean useDoubleSlashes) {
    StringBuffer sb = new StringBuffer();

    if (useDoubleSlashes){
      sb.append("\\"); // second leading backslash comes with the first segment
    } else {
      // Without double slashes the path starts with the library folder instead of a second
      // backslash.
      sb.append("\\library");
    }

    for (int i = 0; i < segments.length; i++) {
      sb.append("\\").append(segments[i]);
    }

    return sb.toString();
  }

  /**
   * Returns the backslash-separated path without its first segment, the project itself.
   */
  private static String getRelativePath(String[] segments) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < segments.length; i++) {
      // Example: P, lib, x.txt gives lib\x.txt; a path with only the project gives an empty
      // string.
      if (i < 1) { // remove project
        continue;
      }
      else if (i > 1) {  // separator between the remaining segments
        sb.append("\\");
      }
      sb.append(segments[i]);
    }
    return sb.toString();
  }

  /**
   * Return a new instance with all paths set with removed extension. Reuse calculated values, don't call calculation here
   * explicit.
   */
  public UpdateLinksPaths getPathsWithoutExtension() {
    UpdateLinksPaths result = new UpdateLinksPaths();

    result.oldAbsoluteFileName = removeFileExtension(this.oldAbsoluteFileName, true);
    result.newAbsoluteFileName = removeFileExtension(this.newAbsoluteFileName, true);
    // The library folder forms keep their single leading backslash, so they are rebuilt with the
    // false flag.
    result.oldAbsoluteFileNameWithLibFolder = removeFileExtension(this.oldAbsoluteFileNameWithLibFolder, false);
    result.newAbsoluteFileNameWithLibFolder = removeFileExtension(this.newAbsoluteFileNameWithLibFolder, false);

    result.oldFileNameOnly = this.oldFileNameOnly;
    result.newFileNameOnly = this.newFileNameOnly;

    result.oldRelativeInProjectFileName = removeFileExtension(this.oldRelativeInProjectFileName, true);
    result.newRelativeInProjectFileName = removeFileExtension(this.newRelativeInProjectFileName, true);

    return result;
  }

  /**
   * Returns a new path String with removed file extension.
   */
  public static String removeFileExtension(String fullpath, boolean useDoubleSlashes) {
    IPath path = new Path(fullpath);
    IPath removedFileExtension = path.removeFileExtension();
    String result = PathUtil.toMTextPath(removedFileExtension, useDoubleSlashes, false);
    return result;
  }

  /**
   * Returns the path from the resourcepath that is not contained in rootPath.
   */
  public static IPath getRelativePath(IPath rootPath, IPath resourcePath) {
    String rootSegments[] = rootPath.segments();
    String resourceSegments[] = resourcePath.segments();
    IPath result = new Path("");

    // Only the number of root segments is used; the segments are not compared, so the resource
    // must lie under the root. Example: root /P/lib and resource /P/lib/sub/x.txt give sub/x.txt;
    // the root itself gives an empty path.
    for (int i=rootSegments.length, size=resourceSegments.length; i < size; i++) {
      result = result.append(resourceSegments[i]);
    }
    return result;
  }

}
