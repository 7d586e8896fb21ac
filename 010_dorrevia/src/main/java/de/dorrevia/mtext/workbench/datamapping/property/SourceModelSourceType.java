package de.dorrevia.mtext.workbench.datamapping.property;

/**
 * Defines the type of data of the source model.
 */
public enum SourceModelSourceType
{
	/** An existing XML file is the source for the source model. */
	XML,
	
	/** An XSD file is the source for the source model. */
	XSD
}
