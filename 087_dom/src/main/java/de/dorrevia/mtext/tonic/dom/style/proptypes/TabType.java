/*
 * Alignment kinds of a tab stop; LEFT is the converter's default.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public enum TabType
{
	LEFT, RIGHT, DECIMAL, CENTERED ;
}
