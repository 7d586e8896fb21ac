/*
 * Marker kinds a level definition reports; ImageDefinition returns IMAGE.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.numbering;

public enum NumberingType {
	CHAR_SYMBOL,
	IMAGE,
	NUMBERING
}
