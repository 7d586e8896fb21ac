/*
 * Rebuilds a copy-resources descriptor from the flat string map kept in refactoring history. The
 * map holds a count under "resources", one resource handle per key "element1" to "elementN", and a
 * handle under "destination". Each handle is turned into a path for the given project through
 * ResourceProcessors. A missing or malformed entry ends in IllegalArgumentException, and the
 * descriptor's fields are set only after every entry has been read.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.ltk.core.refactoring.RefactoringContribution;
import org.eclipse.ltk.core.refactoring.RefactoringDescriptor;
import org.eclipse.ltk.internal.core.refactoring.resource.ResourceProcessors;

public class CopyContribution extends RefactoringContribution {

    private static final String ATTRIBUTE_NUMBER_OF_RESOURCES = "resources"; //$NON-NLS-1$

    private static final String ATTRIBUTE_ELEMENT = "element"; //$NON-NLS-1$

    private static final String ATTRIBUTE_DESTINATION = "destination"; //$NON-NLS-1$

    /*
     * @see org.eclipse.ltk.core.refactoring.RefactoringContribution#createDescriptor()
     */
    public RefactoringDescriptor createDescriptor() {
        // Returns an empty descriptor whose fields the caller fills in.
        return new CopyResourcesDescriptor();
    }

    /*
     * @see org.eclipse.ltk.core.refactoring.RefactoringContribution#createDescriptor(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.util.Map, int)
     */
    public RefactoringDescriptor createDescriptor(String id, String project, String description, String comment,
            Map arguments, int flags) throws IllegalArgumentException {
        CopyResourcesDescriptor result = new CopyResourcesDescriptor();
        try {
            // If the count is missing, parseInt gets null and throws NumberFormatException. The
            // catch below turns that into IllegalArgumentException, just like a non-numeric count.
            int numResources = Integer.parseInt((String) arguments.get(ATTRIBUTE_NUMBER_OF_RESOURCES));
            // Counts below 0 or above 100000 are rejected before the array is allocated.
            if (numResources < 0 || numResources > 100000)
                throw new IllegalArgumentException(
                        "Can not restore MoveResourceDescriptor from map, number of moved elements invalid"); //$NON-NLS-1$
            IPath[] resourcePaths = new IPath[numResources];
            for (int i = 0; i < numResources; i++) {
                // The keys are 1-based while the array is 0-based. For a count of 2, "element1"
                // goes to index 0 and "element2" to index 1.
                String resource = (String) arguments.get(ATTRIBUTE_ELEMENT + String.valueOf(i + 1));
                if (resource == null)
                    throw new IllegalArgumentException(
                            "Can not restore MoveResourceDescriptor from map, resource missing"); //$NON-NLS-1$
                resourcePaths[i] = ResourceProcessors.handleToResourcePath(project, resource);
            }
            String destination = (String) arguments.get(ATTRIBUTE_DESTINATION);
            if (destination == null)
                throw new IllegalArgumentException(
                        "Can not restore MoveResourceDescriptor from map, destination missing"); //$NON-NLS-1$
            // The destination handle is converted the same way as the resource handles, relative
            // to the same project.
            IPath destPath = ResourceProcessors.handleToResourcePath(project, destination);
            // These setters run only after every argument has been read and checked, so no
            // half-filled descriptor is returned.
            result.setProject(project);
            result.setDescription(description);
            result.setComment(comment);
            result.setFlags(flags);
            result.setResourcePathsToCopy(resourcePaths);
            result.setDestinationPath(destPath);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Can not restore MoveResourceDescriptor from map"); //$NON-NLS-1$
        }
        return result;
    }
}
