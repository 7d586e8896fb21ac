package de.dorrevia.mtext.editor.model;

/**
 * The possible types of M-Text models.
 */
public enum MTextModelType {
	
	/** Normal M-Text model. */
	NORMAL,
	/** M-Text form - a special Tonic model. */
	FORM,
	/** Tonic model with one or more plain text (textmodel) subviews. */
	PLAIN,
	/** Watermark*/
	WATERMARK,

}
