/*
 * A DataSource that also supplies a parsed value as an Object.
 */
package de.dorrevia.mtext.tonic.data;

public interface ParsedValueDataSource extends DataSource {

	public Object getParsedValue();
	
}
