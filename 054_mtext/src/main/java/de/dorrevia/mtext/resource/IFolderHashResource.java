package de.dorrevia.mtext.resource;

/**
 * Marker interface which means that a certain resource contains a hash of all
 * files within a folder.
 * 
 */
public interface IFolderHashResource extends IResource {
}
