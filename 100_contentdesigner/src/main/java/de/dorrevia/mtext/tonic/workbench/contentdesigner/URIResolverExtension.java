/*
 * Resolves system IDs met while processing XML in the workbench to local file URIs. Only IDs
 * ending in .datamodel, .model, .mapping or .outputSettings, with a base file present, are looked
 * up. The lookup goes through the workbench resource provider, relative to the base file's
 * project, and the match is converted to the workspace file's location URI. The hyphenation DTD
 * gets a fixed address. Every other ID, and any failed lookup, gives null.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;

import java.net.URI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

@SuppressWarnings("restriction")
public class URIResolverExtension implements org.eclipse.wst.common.uriresolver.internal.provisional.URIResolverExtension
{
    @Override
    public String resolve(IFile baseFile, String baseLocation, String publicId, String systemId)
    {
        if (baseFile != null && systemId != null)
        {
            if (systemId.endsWith(".datamodel") || systemId.endsWith(".model") || systemId.endsWith(".mapping") || systemId.endsWith(".outputSettings"))
            {
                try
                {
                    // An optional "mtx:" prefix, four characters long, is removed before the ID is
                    // parsed as a document name and resource type.
                    if (systemId.startsWith("mtx:"))
                        systemId = systemId.substring(4);

                    // Load the resource relative to the project of the base file
                    IResource resource = CommonPlugin.getWorkbenchResourceProvider().loadResource(FolderName.fromProjectName(baseFile.getProject().getName()), DocumentName.fromPath(systemId), ResourceType.fromFilename(systemId));

                    if (resource != null)
                    {
                        IPath path = PathUtil.fromDocumentName(resource.getName(), resource.getResourceType());
                        IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
                        // A resource the provider knows about but which has no existing workspace
                        // file, or no location URI, falls through to null.
                        if (file != null && file.exists())
                        {
                            URI locationURI = file.getLocationURI();
                            if (locationURI != null)
                                return locationURI.toString();
                        }
                    }
                }
                catch (InvalidFolderNameException | ProviderException e)
                {
                    // Ignore - return null
                }
            }
        }

        // Map the hyphenation DTD to its public location
        if ("hyphenation.dtd".equals(systemId))
            return "http://www.apache.org/hyphenation.dtd";

        // Reached for unknown IDs, a missing base file, provider or folder-name exceptions, and
        // unresolved resources alike, so callers cannot tell these cases apart.
        return null;
    }
}
