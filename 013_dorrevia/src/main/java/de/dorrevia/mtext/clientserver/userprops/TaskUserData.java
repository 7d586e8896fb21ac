/*
 * Adds an object type to the base task data and serializes it after the base fields as its
 * ordinal; getKeyId maps that type to 2, 1 or 0.
 */
package de.dorrevia.mtext.clientserver.userprops;

import de.dorrevia.mtext.clientserver.MTextTaskData;
import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.StreamParserException;

public abstract class TaskUserData extends MTextTaskData {

    private ObjectType mObjectType;

    @Override
    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        super.readFromStreamParser(parser);
        // Must mirror writeToStreamParser: base fields first, then the ordinal, which is used
        // directly as an index into ObjectType.values(), so both sides need the same enum constant
        // order.
        mObjectType = ObjectType.values()[parser.readIntData()];
    }

    @Override
    public void writeToStreamParser(StreamParser parser) throws StreamParserException {
        super.writeToStreamParser(parser);
        // setObjectType must have been called first; a null type fails here with
        // NullPointerException.
        parser.writeIntData(mObjectType.ordinal());
    }

    public TaskUserData(int execId) {
        super(execId);
    }

    /**
     * PARTICIPANT gives 2, the six types below give 1, and any other type falls to the default and
     * gives 0.
     */
    int getKeyId() {
        switch(mObjectType) {
        case PARTICIPANT:
            return 2;

           
        case ROLE:
        case ATTRIBUTE_DEF:
        case ROLE_DICTIONARY:
        case ATTR_DICTIONARY:
        case DEPARTMENT:
        case COMPANY:
            return 1;
            
            
        default:
            return 0;
        }
    }

    public ObjectType getObjectType() {
        return mObjectType;
    }

    public void setObjectType(ObjectType objectType) {
        this.mObjectType = objectType;
    }
}
