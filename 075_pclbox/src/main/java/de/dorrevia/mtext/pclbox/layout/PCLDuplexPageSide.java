package de.dorrevia.mtext.pclbox.layout;

/**
 * Side of a duplex sheet a page is printed on. Simplex layouts leave it null.
 */
public enum PCLDuplexPageSide {

	/** Front page side */
	FRONT,

	/** Back page side */
	BACK
}
