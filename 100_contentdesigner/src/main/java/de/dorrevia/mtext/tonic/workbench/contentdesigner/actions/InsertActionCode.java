/*
 * Six codes naming the kinds of insertion: data, element, inline fields and table.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

public enum InsertActionCode {
	INSERT_DATA,
	INSERT_ELEMENT, 
	INSERT_INLINE_FIELD, 
	INSERT_INLINE_DATANODE_FIELD, 
	INSERT_INLINE_COMB_FIELD, 
	INSERT_TABLE;
}
