package de.dorrevia.mtext.tonic.render.html.config;

/**
 * Defines the way attributes values are applied.
 * REPLACE means that the value completely replaces the original value.
 * APPEND means that the new value is appended to the original value.
 * PREPEND means that the new value is inserted before the original value.
 */
public enum AttributeModificationType {

    /**
     * Any declared value can be used to combine a configured attribute value with an existing one.
     */
    REPLACE,
    APPEND,
    PREPEND
}
