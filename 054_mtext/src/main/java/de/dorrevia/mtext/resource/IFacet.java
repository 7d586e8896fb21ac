package de.dorrevia.mtext.resource;

/**
 * An IFacet defines the name + definition of a resource facet. Facets are ways to
 * interpret IResource objects.
 * 
 */
public interface IFacet {
	/**
	 * The name identifies the facet.
	 */
	String getName();

	String getDescription();
}
