package de.dorrevia.mtext.afpbox.validator.core;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.validator.AFPValidationMessage;

import java.lang.reflect.Method;

/**
 * Callback for validation progress. Both the context and the runner check for null, so running
 * without a listener is allowed. Completion is reported only for methods that did not throw out of
 * the runner.
 */
public interface AFPValidationListener
{
	/**
	 * Is called if a new validation messages has been logged to a node using
	 * {@link AFPValidationContext#log(de.dorrevia.mtext.afpbox.dom.AFPNode, Severity, String)}
	 * 
	 * @param context
	 *            context where the log function has been called. The message <code>msg</code> has been recorded for
	 *            this node.
	 * @param msg
	 *            the validation messages.
	 */
	void onValidationMessageLogged(AFPNode context, AFPValidationMessage msg);


	/**
	 * Is called after a {@link AFPValidation} method has been completed.
	 * 
	 * @param context
	 *            the current node
	 * @param validationTaskClass
	 *            the current validation task
	 * @param validationMethod
	 *            the method that has been completed.
	 */
	void onValidationCompleted(AFPNode context, Class<?> validationTaskClass, Method validationMethod);
}
