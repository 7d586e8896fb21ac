package de.dorrevia.mtext.workbench.common.refactoring;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * Helper class for handling of associated resources.
 * 
 */
public class AssociatedResourcesHelper {

    /**
     * Maps a source extension to the extension of its associated file; one source extension may
     * appear several times and getRelations returns every match.
     */
    private static final AssociatedResourceReleation[] RELATIONS = new AssociatedResourceReleation[] {

            new AssociatedResourceReleation(".pageLayout", new DefaultAssociatedResourceFileNameCreator(".guidelines")),
            new AssociatedResourceReleation(".pageLayouts", new DefaultAssociatedResourceFileNameCreator(".guidelines")),
            new AssociatedResourceReleation(".template", new DefaultAssociatedResourceFileNameCreator(".testcases")),
            new AssociatedResourceReleation(".model", new DefaultAssociatedResourceFileNameCreator(".testcases")), };

    /**
     * Returns the list of relations for the given resource file.
     * 
     * @param file The file.
     * @return The relations.
     */
    public static List<AssociatedResourceReleation> getRelations(IFile file) {
        // For a file without an extension getFileExtension returns null, giving ".null", which
        // matches no relation.
        String fileExtension = "." + file.getFileExtension();
        List<AssociatedResourceReleation> result = new ArrayList<AssociatedResourceReleation>();
        int size = RELATIONS.length;
        for (int i = 0; i < size; i++) {
            AssociatedResourceReleation relation = RELATIONS[i];
            String sourceResourceExtension = relation.getSourceResourceExtension();
            // Matching ignores case, so "A.TEMPLATE" matches ".template".
            if (fileExtension.equalsIgnoreCase(sourceResourceExtension)) {
                result.add(relation);
            }
        }
        // Returns an empty list, never null, when nothing matches.
        return result;
    }
    
    /**
     * Information about the relation between a resource and its associated one.
     * <p>
     * It returns the resource extension as well as an instance for
     * creating of the name of the associated resource for a given file.
     * 
     *
     */
    static class AssociatedResourceReleation {

        /**
         * The extension with dot of the source resource
         * for which this instance has a relation to at least one other resource.
         */
        private final String mSourceResourceExtension;

        /**
         * The file name creator.
         */
        private final AssociatedResourceFileNameCreator mFileNameCreator;
        
        /**
         * Constructor.
         * 
         * @param sourceResourceExtension The source resource extension (including dot).
         * @param fileNameCreator The file name creator.
         */
        public AssociatedResourceReleation(String sourceResourceExtension,
                AssociatedResourceFileNameCreator fileNameCreator) {
            this.mSourceResourceExtension = sourceResourceExtension;
            this.mFileNameCreator = fileNameCreator;
        }
        
        /**
         * Returns the source resource extension (with dot).
         * 
         * @return The extension.
         */
        public String getSourceResourceExtension() {
            return this.mSourceResourceExtension;
        }
        
        /**
         * Returns the file name creator.
         * 
         * @return The file name creator.
         */
        public AssociatedResourceFileNameCreator getFileNameCreator() {
            return this.mFileNameCreator;
        }
    }

    /**
     * The interface defining the creation of the file name of an associated resource
     * depending on the name of a source resource.
     *
     */
    interface AssociatedResourceFileNameCreator {

        /**
         * Creates and returns the associated resource file
         * for the given source resource file.
         * 
         * @param sourceResourceFile The source resource file.
         * @return The associated resource file.
         */
        IFile getAssociatedResourceFile(IFile sourceResourceFile);

        /**
         * Creates and returns the name of the associated resource
         * for the given source resource file name.
         * 
         * @param sourceResourceFileName The source resource file name.
         * @return The associated resource file name.
         */
        String getAssociatedResourceFileName(String sourceResourceFileName);
    }

    /**
     * Default implementation of an associated resource file name creator.
     * Appends a given extension to the source resource name.
     *
     */
    static class DefaultAssociatedResourceFileNameCreator implements AssociatedResourceFileNameCreator {
        
        /**
         * Extension including its dot, appended after the full source file name.
         */
        private final String mAssociatedResourceExtension;
        
        /**
         * Constructor.
         * 
         * @param associatedResourceExtension The extension of the associated resource.
         */
        public DefaultAssociatedResourceFileNameCreator(String associatedResourceExtension) {
            this.mAssociatedResourceExtension = associatedResourceExtension;
        }

        /*
         * @see de.dorrevia.mtext.workbench.common.refactoring.AssociatedResourcesHelper.AssociatedResourceFileNameCreator#getAssociatedResourceFile(org.eclipse.core.resources.IFile)
         */
        public IFile getAssociatedResourceFile(IFile file) {
            // A null file yields null, which callers check before using the result.
            if (file == null) {
                return null;
            }
            String propertyFileName = this.getAssociatedResourceFileName(file);
            IProject project = file.getProject();
            IContainer parent = file.getParent();
            // The associated file sits in the same folder as the source file; it need not exist.
            IPath path = parent.getProjectRelativePath().append(propertyFileName);
            return project.getFile(path);
        }

        /**
         * Creates and returns the name of the associated resource
         * for the given source resource file.
         * 
         * @param file The file for which individual name of the associated resource shall be returned..
         * @return The associated resource file name.
         */
        public String getAssociatedResourceFileName(IFile file) {
            String fileName = file.getName();
            return this.getAssociatedResourceFileName(fileName);
        }

        /**
         * Creates and returns the name of the associated resource
         * for the given source resource file name.
         * 
         * @param sourceResourceFileName The file name of the source resource file.
         * @return The associated resource file name.
         */
        public String getAssociatedResourceFileName(String sourceResourceFileName) {
            // A dot is prefixed to the full source name, e.g. "a.pageLayout" gives
            // ".a.pageLayout.guidelines".
            String propertyFileName = "." + sourceResourceFileName + this.mAssociatedResourceExtension;
            return propertyFileName;
        }
    }
}
