/*
 * Carries a folder for a translation-listing task. It is sent as the string from
 * FolderName.getName and rebuilt on the reading side with FolderName.fromPath.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.resource.FolderName;

public class TaskListTranslationsData extends MTextTaskData implements
        StreamParseable
{
    /**
     * Stays null until setFolder or readFromStreamParser assigns it.
     */
    private FolderName mFolder;

    public TaskListTranslationsData()
    {
        super(105);
    }

    public int getStreamParseableId()
    {
        return 1050;
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);

        // mFolder must be set before writing, because getName is called on it directly.
        parser.writeStringData(mFolder.getName());
    }

    public void readFromStreamParser(StreamParser aStreamParser) throws StreamParserException
    {
        super.readFromStreamParser(aStreamParser);

        mFolder = FolderName.fromPath(aStreamParser.readStringData());
    }

    public FolderName getFolder()
    {
        return mFolder;
    }

    public void setFolder(FolderName aFolder)
    {
        mFolder = aFolder;
    }
}
