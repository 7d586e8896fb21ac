/*
 * Configures an event extension that provides a file or a folder as a resource. It holds the file
 * or folder name as a dynamic value, an optional typed parameter the name is taken from, the
 * resource name, a persistence flag, a name filter, and flags for removing files, removing empty
 * folders and handling missing files. Apart from `getResourceType`, the members store and return
 * values without checks. `getResourceType` derives a type from the file type, an explicit type or
 * the name's format.
 */
package de.dorrevia.moms.configuration.extension.stack;

import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValue;
import de.dorrevia.moms.configuration.extension.api.event.EventExtensionConfiguration;

public class FileResourceProviderConfiguration extends EventExtensionConfiguration {
    private static final long serialVersionUID = 1L;

    public enum FileType{FILE, FOLDER};

    private DynamicValue fileOrFolderName;
    /**
     * Pairs a parameter type with a parameter name; it is read back through
     * `getFileOrFolderNameSourceType`.
     */
    private DynamicTypedParameter fileOrFolderNameSource;

    private String resourceName;
    private boolean storePersistent;
    private String fileCountParameterName;
    private FileType fileType;
    private String fileNameFilter;
    private String resourceType;
    private boolean removeFiles;
    private boolean removeEmptyFolder;
    private boolean nonExsitingFileIsError;
    private boolean removeResourceIfFileNotExits;

    public DynamicValue getFileOrFolderName() {
        return fileOrFolderName;
    }

    public void setFileOrFolderName(DynamicValue fileOrFolderName) {
        this.fileOrFolderName = fileOrFolderName;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    /** Default "dat" */
    public static String UNKNWON_RESOURCE_TYPE = "dat";

    /**
     * @return This is determined by the file pattern if not set explicitly.  If not a pattern it will just be {@value #UNKNWON_RESOURCE_TYPE}
     *  for now
     */
    public String getResourceType() {
        // Resolves in order: a null or `FOLDER` file type gives null; otherwise an explicit
        // resource type wins; otherwise the text after the last dot of the name's format is used.
        // For example, "out/report.pdf" gives "pdf", while "report." and "report" both fall back
        // to `UNKNWON_RESOURCE_TYPE`.
        if (fileType != null && !fileType.equals(FileType.FOLDER)) {
            if (resourceType != null)
                return resourceType;
            if (fileOrFolderName != null && fileOrFolderName.getFormat() != null) {
                final int indexOfDot = fileOrFolderName.getFormat().lastIndexOf('.');
                // Rejects both a missing dot and a trailing dot, so an empty extension is never
                // returned.
                if (indexOfDot != -1 && indexOfDot != fileOrFolderName.getFormat().length() - 1)
                    return fileOrFolderName.getFormat().substring(indexOfDot+1);
                // The fallback is read from the static field at call time, so the value returned
                // is whatever that field holds then.
                return UNKNWON_RESOURCE_TYPE;
            }
            else {
                return UNKNWON_RESOURCE_TYPE;
            }
        }
        return null;
    }

    public FileType getFileType() {
        return fileType;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getFileNameFilter() {
        return fileNameFilter;
    }

    public void setFileNameFilter(String fileNameFilter) {
        this.fileNameFilter = fileNameFilter;
    }

    public boolean isRemoveFiles() {
        return removeFiles;
    }

    public void setRemoveFiles(boolean removeFiles) {
        this.removeFiles = removeFiles;
    }

    public boolean isNonExsitingFileIsError() {
        return nonExsitingFileIsError;
    }

    public void setNonExsitingFileIsError(boolean nonExsitingFileIsError) {
        this.nonExsitingFileIsError = nonExsitingFileIsError;
    }

    public boolean isRemoveResourceIfFileNotExits() {
        return removeResourceIfFileNotExits;
    }

    public void setRemoveResourceIfFileNotExits(boolean removeResourceIfFileNotExits) {
        this.removeResourceIfFileNotExits = removeResourceIfFileNotExits;
    }

    public boolean isRemoveEmptyFolder() {
        return removeEmptyFolder;
    }

    public void setRemoveEmptyFolder(boolean removeEmptyFolder) {
        this.removeEmptyFolder = removeEmptyFolder;
    }

    public String getFileCountParameterName() {
        return fileCountParameterName;
    }

    public void setFileCountParameterName(String fileCountParameterName) {
        this.fileCountParameterName = fileCountParameterName;
    }

    public boolean isStorePersistent() {
        return storePersistent;
    }

    public void setStorePersistent(boolean storePersistent) {
        this.storePersistent = storePersistent;
    }

    /**
     * @return The typed parameter the file or folder name is taken from
     */
    public DynamicTypedParameter getFileOrFolderNameSourceType() {
        return fileOrFolderNameSource;
    }

    public void setFileOrFolderNameSource(DynamicTypedParameter fileOrFolderNameSource) {
        this.fileOrFolderNameSource = fileOrFolderNameSource;
    }
}
