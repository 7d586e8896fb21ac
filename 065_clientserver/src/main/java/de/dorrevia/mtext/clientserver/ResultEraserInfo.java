/*
 * Holds the id, name, scheduled time and state string of one entry and moves them through a
 * StreamParser in the order id, name, scheduled time, state, which read and write must both keep.
 */
package de.dorrevia.mtext.clientserver;

import java.util.Date;

public class ResultEraserInfo implements StreamParserReadWrite {

    private long mId ;
    private String mName ;
    private Date mScheduledAt ;
    private String mState ;

    @Override
    public void readFromStreamParser(StreamParser parser) throws StreamParserException {
        mId = parser.readLongData() ;
        mName = parser.readStringData() ;
        // The scheduled time travels as a generic object and is cast back here. The parser must
        // therefore return a Date or null; any other type throws ClassCastException.
        mScheduledAt = (Date)parser.readObjectData() ;
        mState = parser.readStringData() ;
    }

    @Override
    public void writeToStreamParser(StreamParser parser) throws StreamParserException {
        parser.writeLongData(mId) ;
        parser.writeStringData(mName) ;
        parser.writeObjectData(mScheduledAt) ;
        parser.writeStringData(mState) ;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public Date getScheduledAt() {
        return mScheduledAt;
    }

    public String getState() {
        return mState;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setScheduledAt(Date scheduledAt) {
        mScheduledAt = scheduledAt;
    }

    public void setState(String state) {
        mState = state;
    }

}
