/*
 * Runs compiled validation methods over an AFP object tree and returns the collected messages as a
 * report. The tree is walked depth first from the root. At each node, methods registered for the
 * node's class run first, then those registered for its type ID, each only when its parent filter
 * accepts the parent's type ID. After the walk, every method without a node parameter runs once
 * with a null node. One context is shared by all calls.
 */
package de.dorrevia.mtext.afpbox.validator.core;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.validator.AFPValidationConfig;
import de.dorrevia.mtext.afpbox.validator.AFPValidationReport;
import de.dorrevia.mtext.afpbox.validator.AFPValidationSkippedException;
import de.dorrevia.mtext.afpbox.validator.AFPValidatorCrashedException;
import de.dorrevia.mtext.afpbox.validator.tasks.misc.ValidateParsability;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

public class AFPValidationRunner
{
	private final CompiledValidationTaskCollection mTaskCollection;
	private final AFPValidationListener mListener;

	public AFPValidationRunner(CompiledValidationTaskCollection taskCollection, AFPValidationListener listener)
	{
		mTaskCollection = Objects.requireNonNull(taskCollection);
		mListener = listener;
	}


	public AFPValidationReport process(AFPObjectNode root, AFPValidationConfig config)
	{
		// New context and cache on each process call, so separate runs never share messages.
		AFPValidationContextImpl context = new AFPValidationContextImpl(mListener);
		ContextWithCache contextWithCache = new ContextWithCache(root, context, config);

		// TODO: Have a look at stacktraces and ignore a certain amount of elements
		try
		{
			// -1 is passed as the root's parent ID; matchesParent decides whether a method accepts
			// it.
			process(root, contextWithCache, -1);
			for (SimpleValidationMethod method : mTaskCollection.mOtherMethods)
			{
				invoke(null, contextWithCache, method);
			}
		}
		catch (AFPValidatorCrashedException e)
		{
			// Already-wrapped crashes are rethrown as they are; any other failure is wrapped once
			// below.
			throw e;
		}
		catch (Throwable e)
		{
			throw new AFPValidatorCrashedException(e);
		}

		// TODO: We return here all message, but maybe we should filter them in case of any configuration flags or rules
		return new AFPValidationReport(context.getMessages());
	}


	private void process(AFPNode node, ContextWithCache contextWithCache, int parentId) throws Throwable
	{
		int typeID = node.getTypeID();

		//////////////
		// First: validations that apply to every node of a type

		Collection<ParametrizedValidationMethod> parametrizedMethods = mTaskCollection.mEveryHandlers
				.get(node.getClass());
		// The lookup uses the node's exact runtime class as the key, so methods registered for a
		// supertype are not found here.
		if (parametrizedMethods != null)
		{
			invokeAll(node, contextWithCache, parentId, parametrizedMethods);
		}

		//////////////
		// Second: validations that apply to this node

		parametrizedMethods = mTaskCollection.mHandlers.get(typeID);
		if (parametrizedMethods != null)
		{
			invokeAll(node, contextWithCache, parentId, parametrizedMethods);
		}

		if (node instanceof AFPObjectNode)
		{
			for (AFPNode child : ((AFPObjectNode) node).getChildren())
			{
				// Children receive this node's type ID as their parent ID, which is what
				// matchesParent filters on.
				process(child, contextWithCache, typeID);
			}
		}
	}


	private void invokeAll(AFPNode node, ContextWithCache contextWithCache, int parentId,
			Collection<ParametrizedValidationMethod> parametrizedMethods)
			throws Throwable
	{
		for (ParametrizedValidationMethod method : parametrizedMethods)
		{
			if (method.matchesParent(parentId))
			{
				invoke(node, contextWithCache, method);
			}
		}
	}


	private void invoke(AFPNode node, ContextWithCache contextWithCache, CompiledValidationMethod method)
			throws Throwable
	{
		CompiledValidationTask validationTask = method.getValidationTask();
		AFPValidationContextImpl context = contextWithCache.getContext();
		try
		{
			context.startValidation(validationTask.getTaskClass(), method.getValidationMethod());
			// A fresh task instance is built for every single method call, so values injected into
			// its fields are never shared between calls.
			Object taskInstance = validationTask.createInstance(contextWithCache);
			method.invoke(taskInstance, contextWithCache, node);
		}
		catch (InvocationTargetException e)
		{
			// Reflection wraps what the validation method threw, so the cause decides the outcome:
			// a skip is recorded with its message, a data error is recorded against
			// ValidateParsability, and anything else is rethrown unwrapped and later becomes a
			// crash.
			Throwable cause = e.getCause();
			if (cause instanceof AFPValidationSkippedException)
			{
				context.logValidationPartSkipped(cause.getMessage());
			}
			else if (cause instanceof AFPDataException)
			{
				context.logValidationPartSkipped(ValidateParsability.class);
			}
			else
			{
				throw e.getCause();
			}
		}
		catch (AFPValidationSkippedException e)
		{
			// A skip thrown outside the reflective call, for example while creating the instance,
			// is recorded with its cause's message appended after a colon.
			context.logValidationPartSkipped(e.getMessage() + (e.getCause() != null ? ": " + e.getCause().getMessage() : ""));
		}
		finally
		{
			// storeSkipped logs through the context, which throws unless validation is still in
			// progress, so it must run before endValidation.
			storeSkipped(node, context);
			context.endValidation();
		}

		// Reached only when the method finished or was skipped; a rethrown failure bypasses the
		// completion callback.
		if (mListener != null)
		{
			mListener.onValidationCompleted(node, validationTask.getTaskClass(), method.getValidationMethod());
		}
	}


	private void storeSkipped(AFPNode node, AFPValidationContextImpl context)
	{
		Collection<String> skipped = context.getSkipped();
		if (! skipped.isEmpty())
		{
			// With one reason "r" this gives "...skipped. Reason: r"; with reasons "a" and "b" it
			// gives "...skipped. Reasons:" followed by "\n  - a\n  - b".
			String msg = "Validation (or part of it) has been skipped. ";
			if (skipped.size() == 1)
			{
				msg += "Reason: " + skipped.iterator().next();
			}
			else
			{
				msg += "Reasons: " + skipped.stream()
						.map(r -> "\n  - " + r)
						.collect(Collectors.joining());
			}
			context.logWarning(node, msg);
		}
	}
}
