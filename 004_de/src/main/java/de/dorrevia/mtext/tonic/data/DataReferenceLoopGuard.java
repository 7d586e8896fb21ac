/*
 * Detects cycles while document references are resolved, using a single guard kept in the
 * ContextRegistry. startGuard registers a guard only if none exists and returns true to that
 * caller, which is then the one expected to call endGuard. While a guard is active,
 * handleReference pushes each resolved reference's full name and throws DataReferenceLoopException
 * if the name is already present; clearCurrentReference removes it once resolution finishes. With
 * no guard registered, both do nothing.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.i18n.DataMessagesService;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.Stack;

public class DataReferenceLoopGuard implements Context
{
	public static class DataReferenceLoopException extends DataException
	{
		private final DocumentName mResourceName;

		public DataReferenceLoopException(String message, DocumentName resourceName)
		{
			super(message);

			mResourceName = resourceName;
		}

		public DocumentName getResourceName()
		{
			return mResourceName;
		}
	}

	/**
	 * Full names of references currently being resolved, oldest first, so element 0 is where the
	 * chain started.
	 */
	private Stack<String> mResolvedRefsStack = new Stack<>();

	public static boolean startGuard()
	{
		DataReferenceLoopGuard guard = ContextRegistry.getInstance().get(DataReferenceLoopGuard.class);
		if (guard == null)
		{
			// Nested callers find this guard and get false, so only the outermost caller owns it
			// and ends it.
			ContextRegistry.getInstance().push(DataReferenceLoopGuard.class, new DataReferenceLoopGuard());
			return true;
		}

		return false;
	}

	public static void endGuard()
	{
		ContextRegistry.getInstance().pop(DataReferenceLoopGuard.class);
	}

	public static void handleReference(DocumentName resolvedRef) throws DataReferenceLoopException
	{
		DataReferenceLoopGuard guard = ContextRegistry.getInstance().get(DataReferenceLoopGuard.class);
		if (guard != null)
			guard.checkReference(resolvedRef);
	}

	protected void checkReference(DocumentName resolvedRef) throws DataReferenceLoopException
	{
		if (resolvedRef == null)
			return;

		String resolvedRefFullName = resolvedRef.getFullName();

		// Example: resolving A, then B, then A again finds A in [A, B] and throws before the
		// second A is pushed.
		if (mResolvedRefsStack.contains(resolvedRefFullName))
			reportCyclicReference(resolvedRef);

		mResolvedRefsStack.push(resolvedRefFullName);
	}

	public static void reportCyclicReference(DocumentName resolvedRef) throws DataReferenceLoopException
	{
		DataReferenceLoopGuard guard = ContextRegistry.getInstance().get(DataReferenceLoopGuard.class);

		String rootPath = "";
		if (guard != null)
			rootPath = guard.mResolvedRefsStack.get(0);

		throw new DataReferenceLoopException(DataMessagesService.Instance.get()
				.cyclicReference(resolvedRef.getFullName()), DocumentName.fromPath(rootPath));
	}

	public static void clearCurrentReference(DocumentName resolvedRef)
	{
		DataReferenceLoopGuard guard = ContextRegistry.getInstance().get(DataReferenceLoopGuard.class);
		if (guard != null)
		{
			guard.clearReference(resolvedRef);
		}
	}

	protected void clearReference(DocumentName resolvedRef)
	{
		if (resolvedRef == null)
			return;

		// Stack.remove(Object) removes the first matching entry, which need not be the top of the
		// stack.
		mResolvedRefsStack.remove(resolvedRef.getFullName());
	}
}
