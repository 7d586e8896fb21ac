package de.dorrevia.mtext.afpbox.paint.context;

import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet.ResourceObjectType;

import java.io.IOException;

/**
 * An instance of this class is used for performing the lookup of resources
 * when painting a page.
 *
 * Note that AFPPaintResourceContext is not immutable, as resources can be added
 * while the paint process makes progress.
 */
public interface AFPPaintResourceContext {

	/**
	 * True if the resource can be found in this context or any context it falls back to.
	 */
	boolean resourceExists(final String name, final ResourceObjectType resourceObjectType) throws IOException;

	/**
	 * Null means the resource is unknown. For getCompiledResource, the caller chooses C unchecked,
	 * so a mismatch surfaces as a ClassCastException at the caller.
	 */
	AFPObjectNode getRawResource(
			final String name, final ResourceObjectType resourceObjectType) throws IOException;

	<C> C getCompiledResource(
			final String name, final ResourceObjectType resourceObjectType) throws IOException;

}
