/*
 * Sizing modes: original size, aspect-preserving scale, or scale to fill.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public enum Stretch
{
    ORIGINAL_SIZE,
    KEEP_ASPECT_RATIO,
    SCALE_TO_FILL
}
