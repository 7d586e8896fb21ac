/*
 * Base result of a client/server task. It carries a return code, the id of the task it answers and
 * an error text, and exchanges these three values with a StreamParser in a fixed order. Subclasses
 * extend that order by calling super first and then appending their own fields. Content access
 * reports zero entries and null here. Until a subclass overrides getContentCount and getContent,
 * toString therefore yields an empty string and printResults logs only the return code and error.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.util.debug.Debug;

import java.io.ObjectStreamField;
import java.io.Serializable;

/**
 * identifiable result of a task (can be subclassed for individual results)
 */
public class TaskResult implements Serializable, StreamParseable {
    /**
     * Limits default Java serialization of this class to these three fields by name and type, so a
     * new field is only serialized once it is listed here.
     */
    private static final ObjectStreamField[] serialPersistentFields = {
            new ObjectStreamField("mReturnCode", int.class),
            new ObjectStreamField("mTaskId", String.class),
            new ObjectStreamField("mError", String.class)
    };

    protected int mReturnCode;
    private String mTaskId;
    protected String mError;

    /**
     * Starts with return code 0 and an empty error string, the same state clearErrors restores
     * later.
     */
    public TaskResult(String sIdent) {
        mTaskId = sIdent;
        mReturnCode = 0;
        mError = "";
    }

    public String toString () {
        return toString("");
    }

    /**
     * Joins each content's own text and indents it one tab deeper than the given prefix; with the
     * base count of zero the result is empty.
     */
    String toString(String prefix) {
        StringBuilder result = new StringBuilder();
        for(int j=0;j<getContentCount();j++) {
            TaskResultContent cnt = getContent(j);
            result.append(cnt.toString(prefix + "\t"));
        }
        return result.toString();
    }
    /**
     * line by line printing of task results
     */
    public void printResults (String prefix, int logLevel) {
        Debug.message(prefix+Debug.getSimpleClassName(getClass())+ " RC: " + getReturnCode(), logLevel);
        String error = getError();
        if (error != null && !error.isEmpty()) {
            Debug.message(prefix+"error:"+error, logLevel);
        }
        // The index goes in front of the prefix, so entry 2 with prefix "  " logs under "#2   ". A
        // null entry is reported as null content instead of being asked to print itself.
        for(int j=0;j<getContentCount();j++) {
            TaskResultContent cnt = getContent(j);
            String localPrefix = "#"+j+ " " +prefix;
            if (cnt !=null) {
                cnt.printResults(localPrefix, logLevel);
            } else {
                Debug.message(localPrefix+"Null content!", logLevel);
            }
        }
    }

    /**
     * returns the return code of the task
     */
    public int getReturnCode () {
        return mReturnCode;
    }

    /**
     * sets the return code of the task
     */
    public void setReturnCode (int iValue) {
        mReturnCode = iValue;
    }

    public String getTaskId () {
        return mTaskId;
    }

    /**
     * return number of different result lines / documents
     */
    public int getContentCount () {
        return  0;
    }

    public boolean isEmptyContent () {
        return true;
    }

    public TaskResultContent getContent (int iIdx) {
        return null;
    }

    public void setError (String sValue) {
        setError(sValue, 3);
    }

    /**
     * Logs the value at the given priority and stores it, but leaves the return code as it is, so
     * callers set that separately.
     */
    public void setError (String sValue, int priority) {
        mError = sValue;
        Debug.message("Error from " + mError, priority);
    }

    public String getError () {
        return (mError);
    }

    public void clearErrors () {
        mError = "";
        mReturnCode = 0;
    }

    /**
     * Order is return code, task id, error; readFromStreamParser reads them back in the same
     * order, so both methods must change together.
     */
    public void writeToStreamParser(StreamParser parser) throws StreamParserException {
        parser.writeIntData (mReturnCode);
        parser.writeStringData(mTaskId);
        parser.writeStringData(mError);
    }

    public void readFromStreamParser(StreamParser parser) throws StreamParserException {
         mReturnCode = parser.readIntData ();
         mTaskId = parser.readStringData ();
         mError = parser.readStringData ();
     }

    @Override
    public int getStreamParseableId() {
        return 3000;
    }
}
