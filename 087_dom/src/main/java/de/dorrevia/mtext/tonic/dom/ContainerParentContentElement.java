package de.dorrevia.mtext.tonic.dom;

/**
 * Marker interface for content elements that can be parents of a {@link ContainerChild}.
 *
 */
public interface ContainerParentContentElement extends ContentElementIfc {
}
