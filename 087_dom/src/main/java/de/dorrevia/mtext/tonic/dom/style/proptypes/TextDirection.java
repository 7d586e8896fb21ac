/*
 * Text direction choices; their converter reads AUTO, LTR and RTL without regard to case.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public enum TextDirection
{
    AUTO, LTR, RTL
}
