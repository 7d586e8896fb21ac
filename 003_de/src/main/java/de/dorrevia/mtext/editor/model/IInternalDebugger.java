package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.scripting.IDebugger;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;

import java.util.List;

/**
 * Adds to IDebugger the hooks that receive an IDebugContext describing the current formatting
 * position.
 */
public interface IInternalDebugger extends IDebugger
{
    public static interface IDebugContext
    {
        int getCurrentLineNumber();

        String getCurrentLine();

        String resolveVariable(String variable);

        String getResourceName();

        ResourceLocation[] getStackTrace();

        IVariableValue[] getVariableValues();

        DataProviderManager getDataProviderManager();

        void setVariableValue(IVariableValue variable);

        /**
         * Resolving the line can fail with MTextFormatException. Callers must handle it, unlike
         * the other context getters.
         */
        String getResolvedLine() throws MTextFormatException;

        int getDocumentPosition();

        int getNestingLevel();

        /**
         * Distinguishes a repeated pass over the same loop from the first pass at this position.
         */
        boolean isSecondaryLoopPass();
    }

    void writeMessage(IDebugger.MessageLevel level, String text, int lineColumn, String messageText);

    void waitForResume(IDebugContext context);

    /**
     * @throws NullPointerException
     *             if context is null
     */
    void handleError(IDebugContext context, Exception e);

    /**
     * Informs the debugger that a new document part has created.
     * 
     * @param context
     *            the debug context
     * @param part
     *            the document part. The value null indicates that the last part was inserted before the first part.
     * @throws NullPointerException
     *             if context is null
     */
    void partAdded(IDebugContext context, AbstractDocumentPart part);

    /**
     * A variable or data provider value. Nested values are reached through getVariables(), so the
     * values form a tree.
     */
    public static interface IVariableValue
    {
        boolean isDataProvider();

        String getName();

        /**
         * If {@link #isDataProvider()} is true the returns value is for example <code>$client</code> else it is for
         * example <code>${myVariable}</code>
         */
        String getFullName();

        String getValue();

        boolean isSystemField();

        List<IVariableValue> getVariables();
    }

    boolean isTerminated();

    /**
     * resetDocumentStore decides whether the document store is reset as part of the restart.
     */
    void restartFormatting(IDebugContext context, boolean resetDocumentStore);

    void reset();
}
