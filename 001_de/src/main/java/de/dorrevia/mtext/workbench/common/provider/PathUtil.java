package de.dorrevia.mtext.workbench.common.provider;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Static helpers that convert between backslash resource names ("\library\...", "\\project\...")
 * and slash-separated Eclipse workspace paths.
 */
public final class PathUtil {
    public static IPath fromDocumentName(DocumentName name, ResourceType resourceType) {
        return PathUtil.fromDocumentName(name.getFullName(), resourceType);
    }
    
    /**
     * Separators are normalised before the extension is added. A null or unhandled resource type
     * leaves the name without an extension, e.g. "a\b" with DOCUMENT gives "a/b.mtx" but with null
     * gives "a/b".
     */
    public static IPath fromDocumentName(String path, ResourceType resourceType) {
        path = PathUtil.toWorkspacePath(path);
        if (resourceType != null) {
            switch (resourceType) {
                case DOCUMENT:
                    path = appendExtension(path, ".mtx", resourceType.getDefaultExtensions());
                    break;
                case INCLUDE_DOCUMENT:
                    // Include documents take the model extension only when the name is a model
                    // name; all others are treated as plain documents.
                    if (DocumentName.fromPath(path).isModelName()) {
                        path = appendExtension(path, ".mtxm", resourceType.getDefaultExtensions());
                    } else {
                        path = appendExtension(path, ".mtx", resourceType.getDefaultExtensions());
                    }
                    break;
                case MODEL:
                case MODEL_PREVIEW:
                    path = appendExtension(path, ".mtxm", resourceType.getDefaultExtensions());
                    break;
                case PROJECT:
                    // This check ignores case, so "Foo.PROJECT" becomes "Foo" and the project name
                    // carries no extension.
                    if (path.toLowerCase().endsWith(".project")) {
                        path = path.substring(0, path.length() - ".project".length());
                    }
                    break;

                case CONFIGURATION:
                    // This check is case-sensitive, and any ".xml" ending is kept as is, so
                    // "x.xml" is not turned into "x.xml.conf.xml".
                    if (!path.endsWith(".xml")) {
                        path = appendExtension(path, ".conf.xml", resourceType.getDefaultExtensions());
                    }
                    break;

                case MFD:
                    path = appendExtension(path, ".mfd", resourceType.getDefaultExtensions());
                    break;

                case DATA_MODEL:
                    path = appendExtension(path, ".datamodel", resourceType.getDefaultExtensions());
                    break;

                case MODEL_SEARCH_TREE:
                    path = appendExtension(path, ".mst", resourceType.getDefaultExtensions());
                    break;
                case METADATA_CONTAINER:
                    path = appendExtension(path, ".metadata", resourceType.getDefaultExtensions());
                    break;
                default:
                    break;
            }
        }
        path = PathUtil.toWorkspacePath(path);
        return new Path(path);
    }

    /**
     * Only the path is lower-cased, so the extension and default extensions must be lower case to
     * match. "Doc.MTX" stays unchanged, and "Doc" becomes "Doc.mtx".
     */
    protected static String appendExtension(String path, String extension, String[] defaultExtensions) {
        for (String ext : defaultExtensions) {
            if (path.toLowerCase().endsWith(ext)) {
                return path;
            }
        }
        if (!path.toLowerCase().endsWith(extension)) {
            path = path + extension;
        }
        return path;
    }

    /**
     * Converts the file name to the workspace path using '/' instead of '\'. A leading library prefix is removed.
     *
     * @param path
     * @param removeDoubleSlashes if set to true, a leading double slash is reduced to a single slash
     * @return workspace path
     */
    public static String toWorkspacePath(String path, boolean removeDoubleSlashes) {
        // remove (old) library prefix
        if (path.startsWith("\\library")) {
            // Only a leading backslash form is stripped, and this happens before separators are
            // converted. "\library\p\a" gives "/p/a", while "/library/p/a" is kept.
            path = path.substring("\\library".length());
        }
        String result = path.replace('\\', '/');
        // remove double slashes from relative path
        String doubleSlashes = String.valueOf(new char[]{'/', '/'});
        // Only one leading slash is dropped, so "//p/a" becomes "/p/a". Double slashes elsewhere
        // in the path are kept.
        if (removeDoubleSlashes && result.startsWith(doubleSlashes)) {
            result = result.substring(1);
        }
        return result;
    }

    /**
     * Keeps a leading double slash, so referenced names like "\\p\a" become "//p/a".
     */
    public static String toWorkspacePath(String path) {
        return toWorkspacePath(path, false);
    }

    public static IPath fromFolderName(String path) {
        return new Path(toWorkspacePath(path));
    }

    /**
     * Maps a file system path under the workspace root location to a workspace path. With root
     * "C:/ws", "C:/ws/p/a.mtx" becomes "/p/a.mtx". Relative paths and paths outside the root are
     * returned unchanged.
     */
    public static IPath fromAbsolutePath(IPath path) {
        if (path.isAbsolute()) {
            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            if (root.getLocation().isPrefixOf(path)) {
                // The device is removed first so that only the root's segments are counted off.
                // The result of removeFirstSegments is relative, which is why it is made absolute
                // again.
                path = path.setDevice(null);
                path = path.removeFirstSegments(root.getLocation().segmentCount());
                // Note: path is a relative path but without starting separator (/)
                path = path.makeAbsolute();
            }
        }
        return path;
    }

    /**
     * Converts the path using workbench resource syntax used by MTextResourceProvider. It uses a library path for
     * absolute file names.
     *
     * @param path
     * @param useDoubleSlashes if set to true, double slashes for absolut pathes will be used (referenced) otherwise a
     *                         single slash and library keyword
     * @return pathName
     */
    public static String toMTextPath(IPath path, boolean useDoubleSlashes, boolean removeFileExtension) {
        // Example: "/p/a.mtx" becomes "\\p\a" with double slashes, or "\library\p\a" without them.
        // Relative paths get neither prefix.
        path = PathUtil.fromAbsolutePath(path);
        String pathName = path.toString();
        pathName = pathName.replace('/', '\\');
        if (path.isAbsolute()) {
            if (!pathName.startsWith("\\")) {
                pathName = "\\" + pathName;
            }
            if (useDoubleSlashes) {
                // remove old library prefix if exists
                if (pathName.startsWith("\\library")) {
                    pathName = pathName.substring("\\library".length());
                }
                // An already double-slashed name is not prefixed a second time.
                String doubleSlashes = "\\\\";
                if (!pathName.startsWith(doubleSlashes)) {
                    pathName = "\\" + pathName;
                }
            } else if (!pathName.startsWith("\\library")) {
                pathName = "\\library" + pathName;
            }
        }

        // Stripping is case-sensitive and covers only these two extensions. Other extensions, or
        // ".MTX", are kept.
        if (removeFileExtension) {
            if (pathName.endsWith(".mtx")) {
                pathName = pathName.substring(0, pathName.length() - ".mtx".length());
            } else if (pathName.endsWith(".mtxm")) {
                pathName = pathName.substring(0, pathName.length() - ".mtxm".length());
            }
        }
        return pathName;
    }

    /**
     * Removes the .mtx or .mtxm extension by default.
     */
    public static String toMTextPath(IPath path, boolean useDoubleSlashes) {
        return toMTextPath(path, useDoubleSlashes, true);
    }

    /**
     * Absolute paths get the "\library" prefix, not double slashes.
     */
    public static String toMTextPath(IPath path) {
        return PathUtil.toMTextPath(path, false);
    }

    /**
     * A null path gives null instead of an exception.
     */
    public static DocumentName toDocumentName(IPath path) throws InvalidFolderNameException {
        if (path == null) {
            return null;
        }
        return DocumentName.fromPath(PathUtil.toMTextPath(path));
    }

    private PathUtil() {
        // don't allow instances
    }
    
    public static String getResourceFileName(IProject rootProject, final String absoluteFileName,
            final List<WorkbenchResourceType> allowedResourceTypes) {
        return PathUtil.getResourceFileName(rootProject, absoluteFileName, allowedResourceTypes, true); // allow absolute and
                                                                                                        // relative file names
    }
    
    public static String getResourceFileName(IProject rootProject, final String absoluteFileName,
            final List<WorkbenchResourceType> allowedResourceTypes, boolean allowRelativePath) {
        return getResourceFileName(rootProject, absoluteFileName, allowedResourceTypes, allowRelativePath, false);
    }

    /**
     * Returns the file name of the mtext resource relative to the specified rootProject. If the resource file is not in
     * the specified rootProject the full name (containing project) is returned using double slash syntax.
     *
     * @param rootProject
     * @param absoluteFileName
     * @param allowedResourceTypes
     * @param allowRelativePath    allow relative path name
     * @param removeFileExtension  set true, if the file extension should be removed (only .mtx, .mtxm will be removed),
     *                             otherwise false
     * @return resourceFileName (relative file name to rootProject or absolute file name) for referenced resources
     */
    public static String getResourceFileName(IProject rootProject, final String absoluteFileName,
            final List<WorkbenchResourceType> allowedResourceTypes, boolean allowRelativePath,
            boolean removeFileExtension) {
        return getResourceFileName(rootProject, absoluteFileName, allowedResourceTypes, allowRelativePath,
                removeFileExtension, null);
    }

    /**
     * Returns the file name of the mtext resource relative to the specified rootProject. If the resource file is not in
     * the specified rootProject or in a referenced project the full name (containing project) is returned using double
     * slash syntax.
     *
     * @param rootProject          root project
     * @param absoluteFileName     name of the file
     * @param allowedResourceTypes list with allowed resource types
     * @param allowRelativePath    allow relative path name
     * @param removeFileExtension  set true, if the file extension should be removed (only .mtx, .mtxm will be removed),
     *                             otherwise false
     * @param delimiter            delimiter to split the file name into several resource names
     * @param relativePathForReferenced use relative paths for referenced projects
     * @return resourceFileName (relative file name to rootProject or absolute file name) for referenced resources
     */
    public static String getResourceFileName(IProject rootProject, final String absoluteFileName,
            final List<WorkbenchResourceType> allowedResourceTypes, boolean allowRelativePath,
            boolean removeFileExtension, String delimiter, boolean relativePathForReferenced) {
        // split treats the delimiter as a regular expression, but joining appends it literally. It
        // must therefore be a pattern that matches its own text, or the result will differ from
        // the input.
        String[] fileNames = (delimiter == null || delimiter.isEmpty()) ? new String[] {absoluteFileName}
                : absoluteFileName.split(delimiter);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < fileNames.length; i++) {
            if (i >= 1) {
                result.append(delimiter);
            }
            String file = fileNames[i];
            IPath path = getPathFromString(rootProject, file, allowedResourceTypes);

            // The first segment of a workspace path is the project. Removing it makes the path
            // relative, so toMTextPath adds no prefix. Paths that stay absolute come out as
            // "\\project\...".
            if (!allowRelativePath || path.isAbsolute()) {
                IFile f = getResourceFile(path);
                // use relative path for referenced projects
                if (relativePathForReferenced && WorkspaceResourceUtils.isReferencedProject(rootProject, f)) {
                    // Checked before the root project test, so referenced projects become relative
                    // even when allowRelativePath is false.
                    path = path.removeFirstSegments(1);
                } else if (f.getProject().equals(rootProject) && allowRelativePath) {
                    // this is relative path to the root path of the specified project
                    path = path.removeFirstSegments(1);
                }
            }
            String name = PathUtil.toMTextPath(path, true, removeFileExtension);
            result.append(name);
        }
        return result.toString();

    }

    /**
     * Returns the file name of the mtext resource relative to the specified rootProject. If the resource file is not in
     * the specified rootProject or in a referenced project the full name (containing project) is returned using double
     * slash syntax.
     *
     * @param rootProject          root project
     * @param absoluteFileName     name of the file
     * @param allowedResourceTypes list with allowed resource types
     * @param allowRelativePath    allow relative path name
     * @param removeFileExtension  set true, if the file extension should be removed (only .mtx, .mtxm will be removed),
     *                             otherwise false
     * @param delimiter            delimiter to split the file name into several resource names
     * @return resourceFileName (relative file name to rootProject or absolute file name) for referenced resources
     */
    public static String getResourceFileName(IProject rootProject, final String absoluteFileName,
            final List<WorkbenchResourceType> allowedResourceTypes, boolean allowRelativePath,
            boolean removeFileExtension, String delimiter) {
        return getResourceFileName(rootProject, absoluteFileName, allowedResourceTypes, allowRelativePath,
                removeFileExtension, delimiter, false);
    }

    /**
     * Resolves a typed name through the workbench resource provider to its full name with
     * extension. The raw text is used if there is no root project, the name is invalid, or nothing
     * resolves.
     */
    private static IPath getPathFromString(IProject rootProject, String fileText,
            List<WorkbenchResourceType> allowedResourceTypes) {
        IPath path;
        if (rootProject != null) {
            try {
                DocumentName fromResourceName = DocumentName.fromResourceName(fileText);

                DocumentName fileDocumentName = toDocumentName(Path.fromOSString(toWorkspacePath(fileText)));
                FolderName rootProjectName = FolderName.fromProjectName(rootProject.getName(), true);

                FolderName folderName;
                DocumentName resourceName;
                // Absolute names are resolved without a folder. Relative names are resolved
                // against the root project.
                if (fileDocumentName.isAbsolute()) {
                    folderName = null;
                    resourceName = fileDocumentName;
                } else {
                    folderName = rootProjectName;
                    resourceName = fileDocumentName;
                }

                if (fromResourceName != null) {
                    IResourceProvider provider = CommonPlugin.getWorkbenchResourceProvider();

                    String resultText = null;
                    DocumentName name = null;
                    boolean wasResolveWithType = false; // flag if allowed types was processed
                    // check valid resource type
                    if (allowedResourceTypes != null) {
                        // Types are tried in list order and the first resolved name wins. A
                        // ProviderException counts as not found, and the next type is tried.
                        for (WorkbenchResourceType workbenchResourceType : allowedResourceTypes) {
                            if (workbenchResourceType != null) {
                                ResourceType resourceType = workbenchResourceType.getResourceType();

                                try {
                                    name = provider.resolveResourceName(folderName, resourceName, resourceType);
                                } catch (ProviderException e) {
                                    // resource was not found
                                }
                                wasResolveWithType = true;
                                if (name != null) {
                                    resultText = resourceType.appendDefaultExtension(name.getFullName(), false);
                                    break;
                                }
                            }
                        }
                    }
                    // Runs when the list is null, empty, or holds only null entries. Note that it
                    // resolves against the root project even for absolute names.
                    if (!wasResolveWithType) { // only for image when it is empty
                        try {
                            name = provider.resolveResourceName(rootProjectName, resourceName, ResourceType.IMAGE);
                            if (name != null) {
                                resultText = name.getFullName();
                            }
                        } catch (ProviderException e) {
                            // resource was not found
                        }
                    }
                    if (resultText != null) {
                        fileText = resultText;
                    }
                }
            } catch (InvalidFolderNameException e) {
                // can't resolve name (try with original file text/name)
            }

        }
        path = Path.fromOSString(toWorkspacePath(fileText));
        return path;
    }

    private static IFile getResourceFile(IPath path) {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IWorkspaceRoot root = workspace.getRoot();
        IFile file = root.getFile(path);
        return file;
    }

}
