/*
 * Task result that carries a list of MUserStringAttribute folder attributes. The list is appended
 * after the superclass data when writing and restored from the same position when reading. The
 * generic content accessors report nothing, so callers reach the attributes only through the
 * folder attribute methods.
 */
package de.dorrevia.mtext.clientserver;

public class TaskResultGetUserFolderRightsAttributes extends TaskResult
{
    /**
     * The anonymous subclass supplies createItemInstance, which gives the list a way to create a
     * fresh MUserStringAttribute for each item.
     */
    private final ParseableList<MUserStringAttribute> mFolderAttributes = new ParseableList<MUserStringAttribute>()
            {
                @Override
                public MUserStringAttribute createItemInstance()
                {
                    return new MUserStringAttribute();
                }
            };

    public TaskResultGetUserFolderRightsAttributes(String sIdent)
    {
        super(sIdent);
    }

    /**
     * Reports no generic content. The folder attributes are not exposed as TaskResultContent.
     */
    @Override
    public int getContentCount()
    {
        return 0;
    }

    /**
     * Returns null for every index, which matches the count of zero above.
     */
    @Override
    public TaskResultContent getContent(int iIdx)
    {
        return null;
    }

    @Override
    public void writeToStreamParser(StreamParser streamParser) throws StreamParserException
    {
        super.writeToStreamParser(streamParser);
        mFolderAttributes.writeToStreamParser(streamParser);
    }

    @Override
    public void readFromStreamParser(StreamParser streamParser) throws StreamParserException
    {
        super.readFromStreamParser(streamParser);
        mFolderAttributes.readFromStreamParser(streamParser);
    }

    @Override
    public int getStreamParseableId()
    {
        return 3078;
    }
    
    public int getFolderAttributeCount()
    {
        return mFolderAttributes.size();
    }
    
    public MUserStringAttribute getFolderAttribute(int iIdx)
    {
        return mFolderAttributes.get(iIdx);
    }
    
    public void addFolderAttribute(MUserStringAttribute folderAttribute)
    {
        mFolderAttributes.add(folderAttribute);
    }

}
