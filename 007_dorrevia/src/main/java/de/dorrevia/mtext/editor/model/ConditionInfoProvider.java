/*
 * Supplies text describing the condition that currently applies.
 */
package de.dorrevia.mtext.editor.model;

public interface ConditionInfoProvider {
	String getCurrentConditionInfo();
}
