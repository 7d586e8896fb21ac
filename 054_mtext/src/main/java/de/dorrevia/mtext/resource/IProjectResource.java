/*
 * Project resource giving a description and its referenced projects as strings.
 */
package de.dorrevia.mtext.resource;

public interface IProjectResource extends IResource {

	String getDescription();

	String[] getReferencedProjects();
}
