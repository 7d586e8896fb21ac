/*
 * List result typed to ResultCompanyInformation, with its own stream id and a createElement that
 * returns a new empty element on each call.
 */
package de.dorrevia.mtext.clientserver;

/**
 * represents a list of ResultCompanyInformation objects
 *
 */
public class TaskResultCompanyList extends TaskResultList<ResultCompanyInformation> {

    public TaskResultCompanyList(String ident) {
        super(ident);
    }

    @Override
    public int getStreamParseableId() {
        return 3050;
    }

    @Override
    ResultCompanyInformation createElement() {
        return new ResultCompanyInformation();
    }
}
