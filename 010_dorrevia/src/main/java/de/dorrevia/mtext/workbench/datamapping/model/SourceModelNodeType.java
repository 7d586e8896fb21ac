package de.dorrevia.mtext.workbench.datamapping.model;

/**
 * {@code SourceModelNodeType} defines the type of a {@link SourceModelNode}.
 */
public enum SourceModelNodeType
{
	/** The node represents an attribute. */
	ATTRIBUTE,
	
	/** The node represents an element */
	ELEMENT
}
