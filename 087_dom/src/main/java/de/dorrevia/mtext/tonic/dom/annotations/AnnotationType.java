package de.dorrevia.mtext.tonic.dom.annotations;

/**
 * Written in lower case by AnnotationTypeConverter.
 */
public enum AnnotationType {
  DOCUMENT, // Annotations belonging to parts of textblocks
  RESOURCE;  // Annotations belonging to single images, parts or textsource elements
}
