/*
 * Holds the settings of a repository synchronisation task and converts them to and from a
 * StreamParser stream: a repository URL, six boolean flags, an optional integer limit and a set of
 * custom string properties. writeToStreamParser writes the superclass fields first, then these
 * fields in a fixed order, and readFromStreamParser reads them back in the same order. The
 * optional integer travels as -1 when unset. The properties travel as a count followed by that
 * many key/value string pairs.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;
import java.util.Enumeration;
import java.util.Objects;
import java.util.Properties;

/**
 * Task for synchronising a repository.
 */
public class TaskSynchroniseRepositoryData extends MTextTaskData {

    /**
     * An empty serialPersistentFields means Java object serialization writes none of this class's
     * own fields by default; these fields are carried only by the stream-parser methods below.
     */
    private final static ObjectStreamField[] serialPersistentFields = new ObjectStreamField[] {};

    String mRepositoryUrl;

    boolean mBlocking;

    boolean mCreateStateDbEntry;

    boolean mTestRun;

    boolean mCompletePackage;

    boolean mMirrorProjectDeletions;

    boolean mRemoteAutoCleanup;

    /**
     * May be null until set. After readFromStreamParser it is always a new, possibly empty,
     * Properties object.
     */
    private Properties mCustomProps;

    /**
     * Null means not set. It is streamed as -1 and -1 is read back as null, so a stored -1 also
     * arrives as null.
     */
    private Integer mRemoveResourceVersionOlderThan;

    public boolean isTestRun() {
        return mTestRun;
    }

    public void setTestRun(boolean testRun) {
        this.mTestRun = testRun;
    }

    /**
     * @return the blocking
     */
    public boolean isBlocking() {
        return mBlocking;
    }

    /**
     * @param blocking the blocking to set
     */
    public void setBlocking(boolean blocking) {
        this.mBlocking = blocking;
    }

    /**
     * @return the createStateDbEntry
     */
    public boolean isCreateStateDbEntry() {
        return mCreateStateDbEntry;
    }

    /**
     * @param createStateDbEntry the createStateDbEntry to set
     */
    public void setCreateStateDbEntry(boolean createStateDbEntry) {
        this.mCreateStateDbEntry = createStateDbEntry;
    }

    /**
     * 
     * @return the repository url
     */
    public String getRepositoryUrl() {
        return mRepositoryUrl;
    }

    /**
     * 
     * @param url the repository url
     */
    public void setRepositoryUrl(String url) {
        this.mRepositoryUrl = url;
    }

    public boolean isCompletePackage() {
        return mCompletePackage;
    }

    public void setCompletePackage(boolean completePackage) {
        this.mCompletePackage = completePackage;
    }

    /**
     * @return the mirrorProjectDeletions
     */
    public boolean isMirrorProjectDeletions() {
        return mMirrorProjectDeletions;
    }

    /**
     * @param mirrorProjectDeletions the mirrorProjectDeletions to set
     */
    public void setMirrorProjectDeletions(boolean mirrorProjectDeletions) {
        this.mMirrorProjectDeletions = mirrorProjectDeletions;
    }

    public TaskSynchroniseRepositoryData() {
        // Passes 97 to the superclass constructor. This value is separate from the 2050 returned
        // by getStreamParseableId.
        super(97);
    }

    @Override
    public void readFromStreamParser(StreamParser streamParser) throws StreamParserException {
        // The reads below must keep the same order and types as the writes in writeToStreamParser.
        // Otherwise each later value comes from the wrong position in the stream.
        super.readFromStreamParser(streamParser);

        mRepositoryUrl = streamParser.readStringData();
        mBlocking = streamParser.readBooleanData();
        mCreateStateDbEntry = streamParser.readBooleanData();
        mTestRun = streamParser.readBooleanData();
        mCompletePackage = streamParser.readBooleanData();
        mMirrorProjectDeletions = streamParser.readBooleanData();
        mRemoteAutoCleanup = streamParser.readBooleanData();
        mRemoveResourceVersionOlderThan = streamParser.readIntData();
        // -1 on the stream stands for "not set"
        if (mRemoveResourceVersionOlderThan == -1) {
            mRemoveResourceVersionOlderThan = null;
        }

        // A new Properties object is created even when the count is 0, so a null written by the
        // other side arrives as an empty object.
        mCustomProps = new Properties();
        // The count is followed by that many key/value pairs. For example, a count of 2 reads k1,
        // v1, k2 and v2. A count of 0 or less reads no pairs.
        int count = streamParser.readIntData();
        for (int i = 0; i < count; i++) {
            String key = streamParser.readStringData();
            String value = streamParser.readStringData();
            // If a key is repeated in the stream, the later value replaces the earlier one.
            mCustomProps.setProperty(key, value);
        }
    }

    @Override
    public void writeToStreamParser(StreamParser streamParser) throws StreamParserException {
        super.writeToStreamParser(streamParser);

        streamParser.writeStringData(mRepositoryUrl);
        streamParser.writeBooleanData(mBlocking);
        streamParser.writeBooleanData(mCreateStateDbEntry);
        streamParser.writeBooleanData(mTestRun);
        streamParser.writeBooleanData(mCompletePackage);
        streamParser.writeBooleanData(mMirrorProjectDeletions);
        streamParser.writeBooleanData(mRemoteAutoCleanup);
        // A null limit is written as -1, and a limit of 30 is written as 30.
        streamParser
                .writeIntData(Objects.requireNonNullElse(mRemoveResourceVersionOlderThan, -1).intValue());

        // A null Properties is written as a count of 0, the same as an empty one.
        if (mCustomProps != null) {
            streamParser.writeIntData(mCustomProps.size());
            // size(), keys() and get() see only the table's own entries, not a defaults
            // Properties. Every key and value must be a String, or the casts below throw
            // ClassCastException.
            Enumeration<?> e = mCustomProps.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                streamParser.writeStringData(key);
                String val = (String) mCustomProps.get(key);
                streamParser.writeStringData(val);
            }
        } else {
            streamParser.writeIntData(0);
        }
    }

    @Override
    public int getStreamParseableId() {
        return 2050;
    }

    public boolean isRemoteAutoCleanup() {
        return mRemoteAutoCleanup;
    }

    public void setRemoteAutoCleanup(boolean remoteAutoCleanup) {
        mRemoteAutoCleanup = remoteAutoCleanup;
    }

    /**
     * Stores the caller's object itself, not a copy, so later changes the caller makes are seen
     * here.
     */
    public void setCustomProps(Properties customProps) {
        mCustomProps = customProps;
    }

    public Properties getCustomProps() {
        return mCustomProps;
    }

    public void setRemoveResourceVersionOlderThan(Integer removeResourceVersionOlderThan) {
        mRemoveResourceVersionOlderThan = removeResourceVersionOlderThan;
    }

    public Integer getRemoveResourceVersionOlderThan() {
        return mRemoveResourceVersionOlderThan;
    }
}
