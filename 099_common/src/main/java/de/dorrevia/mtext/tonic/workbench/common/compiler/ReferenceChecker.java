package de.dorrevia.mtext.tonic.workbench.common.compiler;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceLocation;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.escapers.URIEscaper;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.provider.WorkspaceMetadataIndex;

import java.net.URISyntaxException;
import java.text.ParseException;

import org.apache.xmlgraphics.image.loader.util.URIUtil;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * {@link ReferenceChecker} verifies the existence of different types
 * of resources which will be referenced by a source code file.
 *
 */
public class ReferenceChecker
{
    private final FolderName mBase;
    private final IResourceProvider mResourceProvider;
    private final boolean mCheckDeprecated;
    private boolean mHasFragments;

    /**
     * Standard constructor assigning resource base folder, resource provider
     * and deprecation check flag.
     * 
     * @param base
     *            the base resource name to use as root for relative URI's.
     * @param resourceProvider
     *            the resource provider used to resolve references.
     * @param checkDeprecated
     *            check deprecation
     */
    public ReferenceChecker(FolderName base, IResourceProvider resourceProvider,
            boolean checkDeprecated)
    {
        mBase = base;
        mResourceProvider = resourceProvider;
        mCheckDeprecated = checkDeprecated;

        // Fragment projects are detected once, when the checker is built. Projects added later are
        // not seen by this checker.
        mHasFragments = hasFragments(mBase.getProjectName());
    }

    public ReferenceChecker(FolderName base, IResourceProvider resourceProvider)
    {
        this(base, resourceProvider, true);
    }

    private boolean hasFragments(String projectName)
    {
        IResource[] members;
        try {
            members = ResourcesPlugin.getWorkspace().getRoot().members();
        } catch (CoreException e) {
            // If the workspace cannot be listed, it is treated as having no fragments, so
            // unresolved relative references are reported.
            return false;
        }
        for (IResource resource : members) {
            // A fragment is any workspace member whose name starts with the project name plus "[".
            // For example, project "core" matches "core[de]".
            if (resource.getName().startsWith(projectName + "[")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check an outgoing reference of an element, if it can be resolved and if it exists.
     * 
     * @param location
     *            the object location of the reference.
     * @param uri
     *            the source URI of the reference
     * @param resourceType
     *            the expected resource type.
     * @param problemReporter
     *            the problem reporter to notify problems.
     * @param referenceIndexer
     *            the reference indexer.
     * @return false if the reference could not be resolved, else true.
     */
    public boolean checkReference(Object location, String uri, ResourceType resourceType,
            ProblemReporter problemReporter, ReferenceIndexer referenceIndexer)
    {
        // A URI that cannot be parsed yields null and counts as success, with no marker and no
        // index entry.
        DocumentName documentName = getDocumentName(uri);
        if (documentName != null)
        {
            DocumentName fullname = resolveResourceName(documentName, resourceType);
            if (fullname == null) {
                // Unresolved embedded references, and relative references in projects with
                // fragments, return false without a marker and are not indexed.
                if (isEmbeddedResource(documentName) || isFragmentRelativeReference(documentName)) {
                    // unresolved embedded or fragment-relative references are not reported
                } else {
                    problemReporter.referencedResourceNotFound(uri, location);
                    referenceIndexer.addNonExistentReference(getDocumentName(uri));
                }
            } else {
                // check for deprecation
                WorkbenchResourceType wbResourceType = WorkbenchResourceType.fromResourceType(resourceType);
                // Deprecation is checked only when enabled, for types other than the data model,
                // and only for types in the metadata index.
                if (mCheckDeprecated && !WorkbenchResourceType.DATA_MODEL.equals(wbResourceType)
                        && WorkspaceMetadataIndex.isMetadataIndexed(wbResourceType)) {
                    String deprecation = WorkspaceMetadataIndex.getInstance().readDeprecation(fullname);
                    if (deprecation != null) {
                        problemReporter.deprecatedResourceReference(uri, deprecation, location);
                    }
                }
            }
            // Only resolved references are indexed, under their full resolved name.
            if (fullname != null) {
                referenceIndexer.addReference(resourceType, fullname);
            }
            return fullname != null;
        }
        return true;
    }

    private boolean isEmbeddedResource(DocumentName documentName)
    {
        if (documentName.getFolderName() != null && documentName.getFolderName().isEmbeddedFolder()) {
            return true;
        }
        return false;
    }

    private boolean isFragmentRelativeReference(DocumentName documentName)
    {
        if (!documentName.isAbsolute() && mHasFragments) {
            return true;
        }
        return false;
    }

    /**
     * Convert a URI to a {@link DocumentName} using the base folder.
     * 
     * @param uri
     *            the source URI.
     * @return the {@link DocumentName} name or null if invalid.
     */
    DocumentName getDocumentName(String uri)
    {
        final String base = mBase.getName();
        return getDocumentName(uri, base);
    }

    public static DocumentName getDocumentName(String uri, final String base)
    {
        try
        {
            // normalize and escape the URI
            uri = URIUtil.normalizeURI(uri);
            // The URI and the base are escaped the same way, so resolution works on matching
            // encodings. Normalization happens before escaping.
            String uriEncode = URIEscaper.escape(uri);
            String baseEncode = URIEscaper.escape(base);
            ResourceLocation resourceLocation = ResourceLocation.resolveResourceLocation(uriEncode,
                    baseEncode);
            if (resourceLocation == null)
            {
                return null;
            }
            return resourceLocation.getName();
        }
        catch (ParseException e)
        {
            return null;
        }
        catch (URISyntaxException e)
        {
            return null;
        }
    }

    DocumentName resolveResourceName(DocumentName documentName, ResourceType resourceType) 
    {
        try {
            // Invalid folder names and provider failures count as unresolved, so they end up as
            // not-found reports or silent skips.
            return mResourceProvider.resolveResourceName(mBase, documentName, resourceType);
        } catch (InvalidFolderNameException e) {
            return null;
        } catch (ProviderException e) {
            return null;
        }
    }

    /**
     * @return the base folder
     */
    FolderName getBase()
    {
        return mBase;
    }
}
