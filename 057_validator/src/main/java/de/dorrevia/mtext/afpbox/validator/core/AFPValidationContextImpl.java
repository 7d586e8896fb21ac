/*
 * Collects the validation messages of one run and tags each with the task class and method set by
 * startValidation. The set drops messages that equal one already stored. Calls must follow the
 * order startValidation, then log or logValidationPartSkipped, then endValidation, and logging
 * outside that window throws IllegalStateException. Skip reasons are kept per method call.
 */
package de.dorrevia.mtext.afpbox.validator.core;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.validator.AFPPath;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.AFPValidationMessage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

class AFPValidationContextImpl implements AFPValidationContext
{
	/**
	 * The insertion order of the LinkedHashSet makes getMessages return messages in the order they
	 * were logged.
	 */
	private final Set<AFPValidationMessage> mMessages = new LinkedHashSet<>();
	private final AFPValidationListener mListener;
	private boolean mValidationInProgress = false;
	private Class<?> mCurrentValidationTask;
	private Method mCurrentMethod;
	private Set<String> mSkipped;

	AFPValidationContextImpl(AFPValidationListener listener)
	{
		mListener = listener;
	}


	private void checkState()
	{
		if (! mValidationInProgress)
			throw new IllegalStateException(
					"Context can only be used in a validation method marked with @AFPValidation");
	}


	@Override
	public void log(AFPNode context, AFPValidationMessage.Severity severity, String message)
	{
		checkState();
		AFPPath path = AFPPath.of(context);
		AFPValidationMessage validationMessage = new AFPValidationMessage(severity, message, path, 
				mCurrentValidationTask, mCurrentMethod);
		mMessages.add(validationMessage);
		// The listener is optional, so a null listener only disables notification.
		if (mListener != null)
		{
			mListener.onValidationMessageLogged(context, validationMessage);
		}
	}


	@Override
	public void logValidationPartSkipped(String reason)
	{
		checkState();
		mSkipped.add(reason);
	}


	void startValidation(Class<?> currentValidationTask, Method currentMethod)
	{
		mValidationInProgress = true;
		mCurrentValidationTask = Objects.requireNonNull(currentValidationTask);
		mCurrentMethod = Objects.requireNonNull(currentMethod);
		// A new set on each start keeps one method's skip reasons from leaking into the next;
		// endValidation leaves it in place, so getSkipped still sees it after the call ends.
		mSkipped = new LinkedHashSet<>(1);
	}


	void endValidation()
	{
		mValidationInProgress = false;
		mCurrentValidationTask = null;
		mCurrentMethod = null;
	}


	List<AFPValidationMessage> getMessages()
	{
		// Returns a copy, so callers cannot alter the stored messages.
		return new ArrayList<>(mMessages);
	}


	public Set<String> getSkipped()
	{
		return mSkipped;
	}

}
