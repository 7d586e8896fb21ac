/*
 * A validation context decorator that forwards every logged message to the wrapped context and
 * also records its severity and text in order. This lets a caller inspect what a nested validation
 * step produced. Skipped-part notices pass straight through and are not recorded.
 */
package de.dorrevia.mtext.afpbox.validator.tasks;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.AFPValidationMessage;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AFPWrappingValidationContext implements AFPValidationContext {
    private final AFPValidationContext mContext;
    private final List<Map.Entry<AFPValidationMessage.Severity, String>> mMessages = new ArrayList<>(0);

    public AFPWrappingValidationContext(AFPValidationContext context) {
        mContext = context;
    }

    @Override
    public void log(AFPNode context, AFPValidationMessage.Severity severity, String message) {
        // The node argument is not kept. Only severity and message text are stored, so entries
        // cannot be traced back to nodes.
        mMessages.add(new AbstractMap.SimpleImmutableEntry<>(severity, message));
        mContext.log(context, severity, message);
    }

    @Override
    public void logValidationPartSkipped(String reason) {
        mContext.logValidationPartSkipped(reason);
    }

    /**
     * This returns the internal list itself, so later logs show up in it and callers can change
     * it.
     */
    public List<Map.Entry<AFPValidationMessage.Severity, String>> getMessages() {
        return mMessages;
    }
}
