/*
 * Three execution choices, NEVER, ALWAYS and ONCE, used for link run-on-open and run-on-close
 * settings.
 */
package de.dorrevia.mtext.tonic.dom.ui;

public enum ExecutionStrategy {
	NEVER, ALWAYS, ONCE;
}
