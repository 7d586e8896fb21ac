/*
 * A repeatable metadata node that can add sibling instances or remove itself.
 */
package de.dorrevia.mtext.workbench.metadata.api;

public interface IMultipleMetadataNode extends IMetadataNode {

    IMultipleMetadataNode addNewInstance() throws MetadataException;

    boolean remove() throws NotAllowedException;
}
