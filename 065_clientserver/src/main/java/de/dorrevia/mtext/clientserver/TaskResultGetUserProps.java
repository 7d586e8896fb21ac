/*
 * List result of UserProperties whose element type depends on an ObjectType. The type is sent as
 * its enum ordinal ahead of the superclass data and restored first when reading. This way,
 * mObjectType already holds the received value while super.readFromStreamParser runs.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.clientserver.userprops.ObjectType;
import de.dorrevia.mtext.clientserver.userprops.UserProperties;

public class TaskResultGetUserProps extends TaskResultList<UserProperties>
{
    private ObjectType mObjectType;

    public TaskResultGetUserProps(String sIdent, ObjectType objectType)
    {
        super(sIdent);
        this.mObjectType = objectType;
    }

    /**
     * Creates an empty properties object matching the current mObjectType.
     */
    @Override
    UserProperties createElement()
    {
        return UserProperties.createProperties(this.mObjectType);
    }

    @Override
    public int getStreamParseableId()
    {
        return 3049;
    }

    @Override
    public void writeToStreamParser(StreamParser streamParser) throws StreamParserException
    {
        // The ordinal is the constant's position in ObjectType, so reordering or inserting
        // constants changes which type a received number maps to.
        streamParser.writeIntData(this.mObjectType.ordinal());
        super.writeToStreamParser(streamParser);
    }

    @Override
    public void readFromStreamParser(StreamParser streamParser) throws StreamParserException
    {
        // Indexes values() with the received number, so a number outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        this.mObjectType = ObjectType.values()[streamParser.readIntData()];
        super.readFromStreamParser(streamParser);
    }
}
