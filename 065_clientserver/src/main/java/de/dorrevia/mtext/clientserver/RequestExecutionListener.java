package de.dorrevia.mtext.clientserver;

import java.util.Collection;

/**
 * Notified when request execution finishes, with the results and the requesting user ids.
 */
public interface RequestExecutionListener {

    /**
     * This method gets called when the request execution is finished.
     *
     * @param requestData the original request containing request parameters
     */
    void executionFinished(RequestData requestData, TaskResultSet results, Collection requestUserIds, boolean close);
}
