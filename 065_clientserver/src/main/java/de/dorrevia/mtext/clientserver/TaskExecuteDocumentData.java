/*
 * Document execution task that uses the document, property and print-parameter fields of its
 * superclass and always reports that content is transferred.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.api.Configuration;

/**
 * Document execute task data.
 */
public class TaskExecuteDocumentData extends TaskDocumentOpWithPropsData implements ITransferDocumentDataTask
{

    public TaskExecuteDocumentData()
    {
        super(EXID_EXECUTE_DOCUMENT);
    }

    /**
     * taskId is passed on as the exid, which lets subclasses reuse this class with another
     * operation code.
     */
    protected TaskExecuteDocumentData(int taskId){
        super(taskId);
    }

    /**
     * Ignores the configuration and changes no field.
     */
    public void configure(Configuration config)
    {

    }

    @Override
    public int getStreamParseableId()
    {
        return 2043;
    }


    @Override
    public boolean isTransferContent()
    {
        return true;
    }
}
