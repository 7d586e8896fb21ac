/*
 * What follows a marker; only TAB makes Level keep a tab.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.numbering;

public enum SeparatorType {
	TAB,
	SPACE,
	NONE
}
