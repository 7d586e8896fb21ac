package de.dorrevia.mtext.clientserver;

/**
  * Possible values for the export structure type.
  */
public enum ExportStructureType {
	/**
	 * Declaration order fixes ordinal() and compareTo; keep it if either is relied on.
	 */
	NONE,
	INTERNAL,
	PUBLIC
}
