/*
 * Pushes two Handler instances onto the shared ContextRegistry stack for ContextExceptionHandler.
 * It then dispatches an anonymous UncategorizedException through
 * HandlerPriorityException.globalHandler and reads from handledBy which handler took it.
 */
package de.dorrevia.mtext.tonic.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Choosing the handler of an uncategorized exception.
 */
class UncategorizedExceptionTest {

    /**
     * isPrefferedFor gives a fixed answer chosen per instance. Handling appends the handler's name
     * to a list that all instances share.
     */
    private static class Handler implements ContextExceptionHandler, PriorityExceptionHandler {
        private final String mName;
        private final boolean mClaims;
        private final List<String> mHandledBy;

        Handler(String name, boolean claims, List<String> handledBy) {
            mName = name;
            mClaims = claims;
            mHandledBy = handledBy;
        }

        @Override
        public boolean isPrefferedFor(Exception exception) {
            return mClaims;
        }

        @Override
        public void handleUncategorizedException(Exception e) {
            mHandledBy.add(mName);
        }
    }

    /** A priority handler that claims the exception, then a later priority handler that does not. */
    @Test
    void theClaimingHandlerGetsTheException() {
        List<String> handledBy = new ArrayList<>();
        ContextRegistry registry = ContextRegistry.getInstance();
        // The claiming handler is pushed first and the non-claiming one after it.
        registry.push(ContextExceptionHandler.class, new Handler("claiming", true, handledBy));
        registry.push(ContextExceptionHandler.class, new Handler("later", false, handledBy));
        try {
            HandlerPriorityException.globalHandler(new UncategorizedException("plain") {
            });
        } finally {
            // The registry is a singleton, so both pushes are popped even if dispatch throws,
            // leaving it as it was for other tests.
            registry.pop(ContextExceptionHandler.class);
            registry.pop(ContextExceptionHandler.class);
        }

        // Only the claiming handler got the exception, and only once.
        assertEquals(List.of("claiming"), handledBy);
    }
}
