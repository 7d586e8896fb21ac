package de.dorrevia.mtext.tonic.dom.marker;

import de.dorrevia.mtext.tonic.serialize.Nullable;

/**
 * Three marker operations, of which only CONCAT reports isNull(), matching
 * MarkerOperationConverter's null default.
 */
public enum MarkerOperation implements Nullable{
  CONCAT, SUM, SCRIPT;

	@Override
	public boolean isNull() {
		return CONCAT.equals(this);
	}
}
