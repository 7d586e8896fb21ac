package de.dorrevia.mtext.workbench.datamapping.model;

/**
 * Kind of a source model node.
 */
public enum NodeType {
	
	UNKNOWN,	// unknown node type
	
	ATTRIBUTE,	// attribute
	
	ELEMENT;	// element
}
