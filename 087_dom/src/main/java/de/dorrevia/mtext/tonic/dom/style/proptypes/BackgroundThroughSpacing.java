/*
 * Three choices that BackgroundThroughSpacingConverter maps to and from text.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public enum BackgroundThroughSpacing {
    ALWAYS, NEVER, AUTO
}
