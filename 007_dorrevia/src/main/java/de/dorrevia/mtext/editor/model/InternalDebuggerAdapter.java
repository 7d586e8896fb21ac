/*
 * Supplies empty bodies for the internal debugger callbacks listed here, so a subclass overrides
 * only the ones it needs and inherits silent no-ops for the rest.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.scripting.IDebugger;

/**
 * Default implementation of the internal debugger interface.
 * 
 * 
 */
public abstract class InternalDebuggerAdapter implements IInternalDebugger {

    @SuppressWarnings("unused")
    @Override
    public void writeMessage(final IDebugger.MessageLevel level, final String message) {}

    @SuppressWarnings("unused")
    @Override
    public void writeMessage(final IDebugger.MessageLevel level, final String modelName, final int modelLine,
            final String message) {}

    /**
     * Returns at once, so a subclass that does not override this never pauses the caller.
     */
    @SuppressWarnings("unused")
    @Override
    public void waitForResume(final IDebugContext context) {}

    @SuppressWarnings("unused")
    @Override
    public void handleError(final IDebugContext context, final Exception exception) {}

    @SuppressWarnings("unused")
    @Override
    public void partAdded(final IDebugContext context, final AbstractDocumentPart part) {}

    @Override
    public boolean isTerminated() {
        // Unless overridden, callers checking this flag never see the run as stopped.
        return false;
    }

    @SuppressWarnings("unused")
    @Override
    public void restartFormatting(final IDebugContext context, final boolean keepResult) {}

    @Override
    public void reset() {}
}
