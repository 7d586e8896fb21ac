/*
 * Eraser-list request that sends EXID_ERASERLIST with only the inherited fields.
 */
package de.dorrevia.mtext.clientserver;

public class TaskEraserListData extends MTextTaskData
{

    public TaskEraserListData()
    {
        super( EXID_ERASERLIST );
    }

    @Override
    public int getStreamParseableId()
    {
        return 2048;
    }
}
