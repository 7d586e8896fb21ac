/*
 * Untyped list result with its own stream id, whose createElement returns a new
 * TaskResultDocumentResource carrying this result's task id.
 */
package de.dorrevia.mtext.clientserver;

/**
 * list of autoexec procedures (elements are TaskResultDocumentResource objects)
 */

public class TaskResultAutoexecProcedures extends TaskResultList {

    public TaskResultAutoexecProcedures(String ident) {
        super(ident);
    }

    @Override
    StreamParserReadWrite createElement() {
        return new TaskResultDocumentResource(getTaskId());
    }

    @Override
    public int getStreamParseableId() {
        return 3043;
    }
}
