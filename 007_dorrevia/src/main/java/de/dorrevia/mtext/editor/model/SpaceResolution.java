/*
 * Two ways of resolving space: overwrite or combine.
 */
package de.dorrevia.mtext.editor.model;

public enum SpaceResolution {
    OVERWRITE,
    COMBINE
}
