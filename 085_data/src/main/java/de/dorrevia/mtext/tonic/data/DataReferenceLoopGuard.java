package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.i18n.DataMessagesService;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.Stack;

/**
 * A data reference loop guard assures that cyclic references (loops)
 * are recognized and reported.
 */
public class DataReferenceLoopGuard implements Context
{
    /**
     * A stack storing all currently resolved references
     */
    private Stack<String> mResolvedRefsStack = new Stack<String>();


    /**
     * An exception indicating that a reference loop occurred.
     */
    public static class DataReferenceLoopException extends DataException
    {
        /**
         * The name of the resource where the resolution of references started.
         */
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
     * Starts the guard for the current serialization job.
     * The guard tracks resolved references and ensures that
     * each reference is resolved only once, that means that reference
     * loops are not allowed.
     * @return <code>true</code> if a guard was started for the first time
     * and a current reference could be tracked, <code>false</code> if a
     * guard was already there.
     */
    public static boolean startGuard()
    {
        // At most one guard exists per job. A nested start reuses the outer guard and pushes
        // nothing.
        DataReferenceLoopGuard dataReferenceLoopGuard = ContextRegistry.getInstance().get(DataReferenceLoopGuard.class);
        if (dataReferenceLoopGuard == null)
        {
            ContextRegistry.getInstance().push(DataReferenceLoopGuard.class, new DataReferenceLoopGuard());
            // Only a caller that got true here has a push of its own to undo with endGuard.
            return true;
        }
        else
            return false;
    }

    /**
     * Ends the guard previously started.
     * With this call finishes the tracking of resolved references.
     */
    public static void endGuard()
    {
        ContextRegistry.getInstance().pop(DataReferenceLoopGuard.class);
    }


    /**
     * Handles a use of a reference to indicate that a reference was resolved.
     * <p>
     * Checks whether the reference has not been already resolved in order
     * to detect possible reference loops.
     * @param resolvedRef a reference that was resolved
     * @throws DataReferenceLoopException if a reference loop was detected
     */
    public static void handleReference(DocumentName resolvedRef) throws DataReferenceLoopException
    {
        // With no guard started, references go untracked and no loop is ever reported.
        DataReferenceLoopGuard dataReferenceLoopGuard = ContextRegistry.getInstance().get(DataReferenceLoopGuard.class);
        if (dataReferenceLoopGuard != null)
        {
            dataReferenceLoopGuard.checkReference(resolvedRef);
        }
    }

    /**
     * Ignores null references. Otherwise compares by full name, so distinct DocumentName objects
     * with the same full name count as the same reference.
     */
    protected void checkReference(DocumentName resolvedRef) throws DataReferenceLoopException
    {
        if (resolvedRef != null)
        {
            String resolvedRefFullName = resolvedRef.getFullName();
            // The check comes before the push, so the first visit is recorded and a repeat visit
            // throws before being pushed a second time.
            if (mResolvedRefsStack.contains(resolvedRefFullName))
            {
                reportCyclicReference(resolvedRef);
            }
            mResolvedRefsStack.push(resolvedRefFullName);
        }
    }

    public static void reportCyclicReference(DocumentName resolvedRef) throws DataReferenceLoopException
    {
        DataReferenceLoopGuard dataReferenceLoopGuard = ContextRegistry.getInstance().get(DataReferenceLoopGuard.class);
        String rootPath = "";
        if (dataReferenceLoopGuard != null)
        {
            // Index 0 is the first reference pushed in this job, which is the resource where
            // resolution started. That resource is what the exception reports, not the reference
            // that closed the loop.
            rootPath = dataReferenceLoopGuard.mResolvedRefsStack.get(0);
        }
        throw new DataReferenceLoopException(DataMessagesService.Instance.get().cyclicReference(resolvedRef.getFullName()),
                DocumentName.fromPath(rootPath));
    }


    /**
     * Removes the given reference from the guard of the current serialization job.
     * <p>
     * Assumes that the reference was resolved correctly and
     * therefore not a reference loop.
     * @param resolvedRef a reference that was resolved
     */
    public static void clearCurrentReference(DocumentName resolvedRef)
    {
        DataReferenceLoopGuard dataReferenceLoopGuard = ContextRegistry.getInstance().get(DataReferenceLoopGuard.class);
        if (dataReferenceLoopGuard != null)
        {
            dataReferenceLoopGuard.clearReference(resolvedRef);
        }
    }

    /**
     * Vector.remove(Object) drops the first matching entry. Clearing a reference after it resolves
     * lets a later, non-nested use of it pass the check.
     */
    protected void clearReference(DocumentName resolvedRef)
    {
        if (resolvedRef != null)
        {
            mResolvedRefsStack.remove(resolvedRef.getFullName());
        }
    }
}
