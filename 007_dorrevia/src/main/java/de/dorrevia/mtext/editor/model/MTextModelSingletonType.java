package de.dorrevia.mtext.editor.model;

/**
 * The singleton type of an M-Text model.
 */
public enum MTextModelSingletonType {
	/**
	 * There is no singleton.
	 */
	NONE,
	/**
	 * Singleton on physical document level.
	 */
	PHYSICALDOCUMENT,
	/**
	 * Singleton on logical document level.
	 */
	LOGICALDOCUMENT,
}
