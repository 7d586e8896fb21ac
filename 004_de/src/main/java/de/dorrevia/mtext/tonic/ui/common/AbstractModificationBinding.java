/*
 * Evaluates the condition and value expressions of a UI modification through the controller's
 * script engine, with concrete bindings supplying update and isDynamic. The literals "true" and
 * "false" are answered directly without running a script. Evaluation failures are appended to the
 * caller's problem list instead of being thrown, and the result is then null.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.data.expression.AbstractExpressionExecutorException;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.editor.controller.Controller;

import java.util.List;

abstract class AbstractModificationBinding
{
    protected Boolean evaluateBoolean(Controller controller, String expressionText, List<Exception> modificationProblems)
    {
        if (expressionText == null)
        {
            return null;
        }

        // Literal text skips script execution; any other text, even "TRUE" or "yes", is run as an
        // expression.
        if ("true".equals(expressionText))
        {
            return Boolean.TRUE;
        }
        else if ("false".equals(expressionText))
        {
            return Boolean.FALSE;
        }
        else
        {
            return evaluateExpression(controller, expressionText, Boolean.class, modificationProblems);
        }
    }

    /**
     * Text other than the two exact literals counts as dynamic because its value can change
     * between evaluations; null counts as not dynamic.
     */
    protected boolean isDynamicBooleanScript(String expressionText)
    {
        if (expressionText == null)
        {
            return false;
        }

        if ("true".equals(expressionText) || "false".equals(expressionText))
        {
            return false;
        }

        return true;
   }

    protected <T> T evaluateExpression(Controller controller, String expressionText, Class<T> resultClass, List<Exception> modificationProblems)
    {
        if (expressionText == null)
        {
            return null;
        }

        try
        {
            return controller.executeScript(new Expression<>(expressionText, resultClass));
        }
        catch (AbstractExpressionExecutorException e)
        {
            modificationProblems.add(e);
        }
        return null;
    }

    abstract void update(Controller controller, List<Exception> modificationProblems);

    abstract boolean isDynamic();

}
