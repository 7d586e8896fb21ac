/*
 * Describes a department for transfer between client and server: its key, parent key, name and a
 * nested list of child departments, on top of the inherited key and active flag. Both stream
 * methods call the superclass first and then handle the same four fields in the same order.
 * getStreamParseableId returns the fixed id 1047 for this type.
 */
package de.dorrevia.mtext.clientserver;

import java.util.List;

/**
 * This objects holds basic information about a department.
 */
public class ResultDepartmentInformation extends ResultUserObjectInformation
    implements StreamParseable {

    private List<ResultDepartmentInformation> mDepartmentList;
    private int mParentKey;
    /**
     * This field shadows the inherited mKey. The constructor gives both the same value, and the
     * stream carries both: the inherited one through the superclass call, and this one right after
     * it.
     */
    private int mKey;
    private String mName;

    public int getParentKey() {
        return mParentKey;
    }
    public void setParentKey(int parentKey) {
        mParentKey = parentKey;
    }
    public ResultDepartmentInformation() {
        // Defaults are key 0, parent key -1, empty name and active. The description argument is
        // not stored, and the department list stays null until it is set or read from a stream.
        this(0, "", -1, "", true);
    }

    public ResultDepartmentInformation(int key, String description, int parentKey, String name, boolean active) {
        super(key, active);
        mParentKey = parentKey;
        mKey = key;
        mName = name;
    }

    public String getName() {
        return mName;
    }
    public void setName(String presentationName) {
        mName = presentationName;
    }


    /**
     * @see de.dorrevia.mtext.clientserver.StreamParserReadWrite#writeToStreamParser(de.dorrevia.mtext.clientserver.StreamParser)
     */
    public void writeToStreamParser(StreamParser parser) throws StreamParserException {
        super.writeToStreamParser(parser);
        parser.writeIntData(mKey);
        parser.writeIntData(mParentKey);
        parser.writeStringData(mName);
        parser.writeArrayListData(mDepartmentList);
    }

    /**
     * @see de.dorrevia.mtext.clientserver.StreamParserReadWrite#readFromStreamParser(de.dorrevia.mtext.clientserver.StreamParser)
     */
    public void readFromStreamParser(StreamParser parser) throws StreamParserException {
        super.readFromStreamParser(parser);
        mKey = parser.readIntData();
        mParentKey = parser.readIntData();
        mName = parser.readStringData();
        mDepartmentList = parser.readArrayListData();
    }

    public void setDepartmentList(List<ResultDepartmentInformation> list) {
        mDepartmentList = list;
    }
    public List<ResultDepartmentInformation> getDepartmentList() {
        return mDepartmentList;
    }
    public int getStreamParseableId() {
        return 1047;
    }
}
