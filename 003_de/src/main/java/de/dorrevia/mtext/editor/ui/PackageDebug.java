package de.dorrevia.mtext.editor.ui;

// Package-wide debug switch
class PackageDebug {
	/**
	 * A compile-time constant, so branches guarded by it are dead while it is false.
	 */
	static final boolean DEBUG = false;
}
