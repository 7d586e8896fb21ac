/*
 * Contract for reading a DataBindingDefinition from a resource: canLoadFrom tells whether a
 * resource name suits the loader, and load builds the definition. Util.checkCanLoadResource turns
 * a refused name into an IllegalArgumentException that names the loader class and the resource.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IResource;

public interface DataBindingDefinitionLoader {
	boolean canLoadFrom(DocumentName documentName);

	DataBindingDefinition load(IResource resource, IResourceProvider resourceProvider)
			throws IllegalArgumentException, MTextException;

	public static class Util {

		public static void checkCanLoadResource(DataBindingDefinitionLoader loader, IResource resource)
				throws IllegalArgumentException {
			if (!loader.canLoadFrom(resource.getName()))
				throw new IllegalArgumentException("The data binding definition loader "
						+ loader.getClass() + " cannot handle resource " + resource.getName());
		}
	}
}
