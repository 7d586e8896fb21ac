/*
 * Task result list of ResultEraserInfo entries; createElement returns a new empty entry on each
 * call.
 */
package de.dorrevia.mtext.clientserver;

public class TaskResultEraserList extends TaskResultList<ResultEraserInfo> {
    public TaskResultEraserList(String sIdent) {
        super(sIdent);
    }

    @Override
    ResultEraserInfo createElement() {
        return new ResultEraserInfo();
    }

    @Override
    public int getStreamParseableId() {
        return 3065;
    }
}
