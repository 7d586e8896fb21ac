/*
 * Task carrying one cache type from TaskCleanServerCacheData.CacheType, RESOURCES unless setType
 * changes it. The type travels on the stream as its ordinal after the inherited fields.
 */
package de.dorrevia.mtext.clientserver;

public class TaskRefreshServerNodeData extends MTextTaskData {
    private TaskCleanServerCacheData.CacheType mType = TaskCleanServerCacheData.CacheType.RESOURCES;
    public TaskRefreshServerNodeData() {
        super(108);
    }

    @Override
    public int getStreamParseableId() {
        return 2059;
    }

    public TaskCleanServerCacheData.CacheType getType() {
        return mType;
    }

    public void setType(TaskCleanServerCacheData.CacheType type) {
        mType = type;
    }

    @Override
    public void writeToStreamParser(StreamParser parser) throws StreamParserException {
        super.writeToStreamParser(parser);
        // Ordinal encoding ties writer and reader to the same constant order in CacheType; mType
        // must not be null here, or ordinal() throws NullPointerException.
        parser.writeIntData(mType.ordinal());
    }

    @Override
    public void readFromStreamParser(StreamParser parser) throws StreamParserException {
        super.readFromStreamParser(parser);
        // An index at or above the number of CacheType constants throws
        // ArrayIndexOutOfBoundsException.
        mType = TaskCleanServerCacheData.CacheType.values()[parser.readIntData()];
    }
}
