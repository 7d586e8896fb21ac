/*
 * Exposes a resource's metadata tree, its unsaved-change state and a way to persist it.
 */
package de.dorrevia.mtext.workbench.metadata.api;

public interface IMetadata  {
    void save() throws MetadataException;

    boolean isDirty();

    IMetadataNode getRootNode();

}
