/*
 * Declares loaders that turn a resource into a DataBindingDefinition and report which resource
 * names they accept.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IResource;

/**
 * Classes implementing this interface can load instances of {@link DataBindingDefinition} from
 * a source resource.
 */
public interface DataBindingDefinitionLoader {

    DataBindingDefinition load(IResource resource, IResourceProvider resourceProvider) throws IllegalArgumentException, MTextException;

    boolean canLoadFrom(DocumentName resourceName);
    
    // INNER TYPES
    
    public static class Util {
        public static void checkCanLoadResource(DataBindingDefinitionLoader loader,
                IResource resource) throws IllegalArgumentException {
            // Lets load implementations reject an unsuitable resource up front: canLoadFrom is
            // asked with the resource's name, and a false answer becomes an
            // IllegalArgumentException naming the loader class and resource.
            if (!loader.canLoadFrom(resource.getName()))
                throw new IllegalArgumentException(
                        "The data binding definition loader " + loader.getClass() + 
                        " cannot handle resource " + resource.getName());
        }
    }
}
