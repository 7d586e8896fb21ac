/*
 * Evaluates the text of a modification binding against a Controller. The literals "true" and
 * "false" are taken directly, and any other non-null text runs as a script expression. A failing
 * script adds its exception to the problem collector and yields null instead of throwing.
 * Subclasses supply update and isDynamic.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.data.expression.AbstractExpressionExecutorException;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.editor.controller.Controller;

import java.util.List;

abstract class AbstractModificationBinding
{
	protected Boolean evaluateBoolean(Controller controller, String text, List<Exception> problemCollector)
	{
		if (text == null)
			return null;
		
		// The literal check is case-sensitive, so "TRUE" is sent to the script engine.
		if (Boolean.TRUE.toString().equals(text)) return Boolean.TRUE;
		if (Boolean.FALSE.toString().equals(text)) return Boolean.FALSE;
		
		return evaluateExpression(controller, text, Boolean.class, problemCollector);
	}
	
	/**
	 * Null and the exact literals are static; any other text counts as dynamic, even a script that
	 * always yields the same value.
	 */
	protected boolean isDynamicBooleanScript(String text)
	{
		if (text == null || Boolean.TRUE.toString().equals(text) || Boolean.FALSE.toString().equals(text))
			return false;
		
		return true;
	}
	
	protected <T> T evaluateExpression(Controller controller, String text, Class<T> clazz, List<Exception> problemCollector)
	{
		if (text == null)
			return null;
		
		try
		{
			return controller.executeScript(new Expression<T>(text, clazz));
		}
		catch (AbstractExpressionExecutorException e)
		{
			// A non-null collector is needed whenever the text is a script, because a failure is
			// added to it.
			problemCollector.add(e);
			return null;
		}
	}
	
	abstract void update(Controller controller, List<Exception> problemCollector);
	abstract boolean isDynamic();
}
