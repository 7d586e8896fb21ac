package de.dorrevia.mtext.editor.model;

/**
 * DEBUG is a constant, so enabling debug output means changing it and rebuilding.
 */
class PackageDebug {
	/**
	 * Enables debug output for this package.
	 */
	static final boolean DEBUG = false;
}
