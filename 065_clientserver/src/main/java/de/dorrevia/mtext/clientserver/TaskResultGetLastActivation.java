/*
 * Reports an activation timestamp, a last user-update date and an updated checksum string. After
 * the base fields it writes both dates as objects, each tagged 23, and then the checksum. Reading
 * casts the two objects back to Date in the same order and then reads the string. The setters
 * simply replace fields and do no validation.
 */
package de.dorrevia.mtext.clientserver;

import java.util.Date;

public class TaskResultGetLastActivation extends TaskResult {
    private Date mActivationTimestamp;
    private Date mLastUserUpdate;
    private String mUpdatedChecksum;

    public TaskResultGetLastActivation(String sIdent) {
        super(sIdent);
    }

    /**
     * @return the activationTimestamp
     */
    public Date getActivationTimestamp() {
        return mActivationTimestamp;
    }

    /**
     * @param activationTimestamp the activationTimestamp to set
     */
    public void setActivationTimestamp(Date activationTimestamp) {
        mActivationTimestamp = activationTimestamp;
    }

    /**
     * @return the lastUserUpdate
     */
    public Date getLastUserUpdate() {
        return mLastUserUpdate;
    }

    /**
     * @param lastUserUpdate the lastUserUpdate to set
     */
    public void setLastUserUpdate(Date lastUserUpdate) {
        mLastUserUpdate = lastUserUpdate;
    }

    /**
     * @return the updatedChecksum
     */
    public String getUpdatedChecksum() {
        return mUpdatedChecksum;
    }

    /**
     * @param updatedChecksum the updatedChecksum to set
     */
    public void setUpdatedChecksum(String updatedChecksum) {
        mUpdatedChecksum = updatedChecksum;
    }

    @Override
    public void readFromStreamParser(StreamParser parser)
            throws StreamParserException {
        super.readFromStreamParser(parser);
        // Each object is cast to Date, so the writer must put two dates, or values that cast
        // cleanly, in this order ahead of the string.
        mActivationTimestamp = (Date) parser.readObjectData();
        mLastUserUpdate = (Date) parser.readObjectData();
        mUpdatedChecksum = parser.readStringData();
    }

    @Override
    public void writeToStreamParser(StreamParser parser)
            throws StreamParserException {
        super.writeToStreamParser(parser);
        // Both dates go through writeObjectData with 23, before the checksum string that
        // readFromStreamParser expects last.
        parser.writeObjectData(mActivationTimestamp, 23);
        parser.writeObjectData(mLastUserUpdate, 23);
        parser.writeStringData(mUpdatedChecksum);
    }

    @Override
    public int getStreamParseableId() {
        return 3061;
    }
}
