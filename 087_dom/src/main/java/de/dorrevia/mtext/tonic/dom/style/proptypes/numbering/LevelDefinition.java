/*
 * Base type for level markers, reporting their numbering type and text.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.numbering;

public abstract class LevelDefinition {
	public abstract NumberingType getNumberingType();
	public abstract String getNumberingTextRepresentation();
}
