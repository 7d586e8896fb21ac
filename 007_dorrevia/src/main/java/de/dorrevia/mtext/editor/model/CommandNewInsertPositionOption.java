package de.dorrevia.mtext.editor.model;

/**
 * The possible ways of placing content at an insert position.
 */
public enum CommandNewInsertPositionOption
{
	/**
	 * The content at the insert position is replaced.
	 */
	REPLACE,

	/**
	 * The content is inserted at the insert position.
	 */
	INSERT,

	/**
	 * The content is inserted at the bottom.
	 */
	INSERT_BOTTOM;
}
