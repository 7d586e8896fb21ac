/*
 * Keeps an on/off flag for global functions mode in a context object stored in the
 * ContextRegistry, created and pushed the first time the mode is enabled.
 */
package de.dorrevia.mtext.tonic.data.validation;

import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

/**
 * Context to enable the global functions mode.
 */
public class GlobalFunctionsContext {
    private GlobalFunctionsContext() {
    }

    public static boolean isEnabled() {
        ContextClass context = ContextRegistry.getInstance().get(ContextClass.class);
        // No registered context counts as disabled.
        if (context == null || !context.mEnabled) {
            return false;
        }

        return true;
    }

    /**
     * Returns the previous state so callers can restore it; disabling when no context exists
     * pushes nothing and reports false.
     */
    public static boolean setEnabled(boolean value) {
        ContextClass context = ContextRegistry.getInstance().get(ContextClass.class);

        if (context == null) {
            if (!value) {
                return false;
            }

            context = new ContextClass();
            ContextRegistry.getInstance().push(ContextClass.class, context);
        }

        boolean result = context.mEnabled;
        context.mEnabled = value;
        return result;
    }

    private static class ContextClass implements Context {
        private boolean mEnabled;
    }
}
