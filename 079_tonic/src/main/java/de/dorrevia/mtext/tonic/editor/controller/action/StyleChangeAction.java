/*
 * Single-method contract: evaluateStyle returns the property values a style change produces.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import de.dorrevia.mtext.tonic.dom.style.PropertyValues;

public interface StyleChangeAction
{
	PropertyValues evaluateStyle();
}
