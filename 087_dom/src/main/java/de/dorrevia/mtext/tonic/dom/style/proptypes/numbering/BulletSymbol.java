/*
 * Enumerates the four bullet shapes; Levels falls back to CIRCLE.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.numbering;

public enum BulletSymbol {
	BULLET,
	CIRCLE,
	SQUARE,
	ARROW
}
