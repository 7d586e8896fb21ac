/*
 * Task result that adds three package counters to the base fields: waiting, running and with
 * errors. The counters start at 0 and change only through their setters or when read back from a
 * stream.
 */
package de.dorrevia.mtext.clientserver;

public class TaskResultActivationStats extends TaskResult {
    private int mWaitingPackages;
    private int mRunningPackages;
    private int mErrorPackages;

    public TaskResultActivationStats(String sIdent) {
        super(sIdent);
    }

    public int getWaitingPackages() {
        return mWaitingPackages;
    }

    public void setWaitingPackages(int waiting) {
        mWaitingPackages = waiting;
    }

    public int getRunningPackages() {
        return mRunningPackages;
    }

    public void setRunningPackages(int running) {
        mRunningPackages = running;
    }

    public int getErrorsPackages() {
        return mErrorPackages;
    }

    public void setErrorsPackages(int errors) {
        mErrorPackages = errors;
    }

    @Override
    public void writeToStreamParser(StreamParser parser) throws StreamParserException {
        // The counters follow the base fields in the order waiting, running, errors.
        // readFromStreamParser reads that same order, so a change in one method needs the same
        // change in the other.
        super.writeToStreamParser(parser);
        parser.writeIntData(mWaitingPackages);
        parser.writeIntData(mRunningPackages);
        parser.writeIntData(mErrorPackages);
    }

    @Override
    public void readFromStreamParser(StreamParser parser) throws StreamParserException {
        super.readFromStreamParser(parser);
        mWaitingPackages = parser.readIntData();
        mRunningPackages = parser.readIntData();
        mErrorPackages = parser.readIntData();
    }

    @Override
    public int getStreamParseableId() {
        return 3076;
    }
}
