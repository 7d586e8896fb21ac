package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.clientserver.project.RuntimeProjectInformation;

/**
 * List returning information about all runtime projects on the server.
 */
public class TaskResultProjectInfoList extends TaskResultList {

    public TaskResultProjectInfoList(String ident) {
        super(ident);
    }

    /**
     * Each call returns a new element instance for the list.
     */
    StreamParserReadWrite createElement() {
        return new RuntimeProjectInformation();
    }

    public int getStreamParseableId() {
        return 3041;
    }
}
