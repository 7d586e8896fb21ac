/*
 * Resource that exposes the tracked set of documents referencing it.
 */
package de.dorrevia.mtext.resource;

public interface IReferencableResource extends IResource {
	ResourceReferencedBy getReferencedBy();
}
