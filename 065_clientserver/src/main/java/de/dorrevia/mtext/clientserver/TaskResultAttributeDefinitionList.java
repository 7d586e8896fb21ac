/*
 * List result typed to ResultAttributeDefinitionInformation elements, with its own stream id and a
 * createElement that returns a new empty element on each call.
 */
package de.dorrevia.mtext.clientserver;

/**
 * represents a list of ResultAttributeDefinitionInformation objects
 *
 */
public class TaskResultAttributeDefinitionList
        extends TaskResultList<ResultAttributeDefinitionInformation> {

    public TaskResultAttributeDefinitionList(String ident) {
        super(ident);
    }

    @Override
    public int getStreamParseableId() {
        return 3052;
    }

    @Override
    ResultAttributeDefinitionInformation createElement() {
        return new ResultAttributeDefinitionInformation();
    }
}
