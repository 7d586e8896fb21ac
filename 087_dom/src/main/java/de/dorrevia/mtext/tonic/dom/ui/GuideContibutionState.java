/*
 * Three processing states for a guide contribution: PROCESSED, UNPROCESSED and IN_WORK.
 */
package de.dorrevia.mtext.tonic.dom.ui;

public enum GuideContibutionState {
	PROCESSED, UNPROCESSED, IN_WORK;
}
