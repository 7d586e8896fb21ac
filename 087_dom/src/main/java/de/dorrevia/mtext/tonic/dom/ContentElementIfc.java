package de.dorrevia.mtext.tonic.dom;

/**
 * Marker superinterface for content element types such as {@link ContainerParentContentElement}.
 */
interface ContentElementIfc {
}
