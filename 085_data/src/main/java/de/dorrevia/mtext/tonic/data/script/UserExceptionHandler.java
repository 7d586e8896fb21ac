/*
 * Registry context that takes over pending user-load exceptions and lets listeners be told when
 * such a load finishes or fails.
 */
package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.serialize.context.Context;

public interface UserExceptionHandler extends Context {

    interface PendingLoadListener {
        void loadFinished();

        void loadError(Throwable t);
    }

    /**
     * UserLoadPendingException.globalHandler routes here whenever this handler is registered.
     */
    void handleUserLoadPending(UserLoadPendingException e);

    void addPendingLoadListener(PendingLoadListener listener);

    void removePendingLoadListener(PendingLoadListener listener);

    void fireLoadCompleted();

    void fireLoadError(Throwable t);


}
