/*
 * Describes one package: ids for package, group and folder, a version, activation and creation
 * dates, the creator GUID, the package type and the project name. It is both Serializable and
 * streamable. writeToStreamParser and readFromStreamParser move the nine fields in one fixed
 * order, and getStreamParseableId returns -1.
 */
package de.dorrevia.mtext.clientserver;

import java.io.Serializable;
import java.util.Date;

/**
 * ResultPackageInfo Objekt
 *
 */
public class ResultPackageInfo implements Serializable, StreamParseable {

	private long mPackageId;

	private long mGroupId;

	private long mVersion;

	private Date mActivationDate;

	private Date mCreationDate;

	private String mCreatorGuid;

	private int mPackageType;

	private long mFolderId;

	private String mProjectName;

	public long getPackageId() {
		return mPackageId;
	}

	public void setPackageId(long packageId) {
		mPackageId = packageId;
	}
	public long getGroupId() {
		return mGroupId;
	}

	public void setGroupId(long groupId) {
		mGroupId = groupId;
	}
	public long getVersion() {
		return mVersion;
	}

	public void setVersion(long version) {
		mVersion = version;
	}
	public Date getActivationDate() {
		return mActivationDate;
	}

	public void setActivationDate(Date activationDate) {
		mActivationDate = activationDate;
	}
	public Date getCreationDate() {
		return mCreationDate;
	}

	public void setCreationDate(Date creationDate) {
		mCreationDate = creationDate;
	}
	public String getCreatorGuid() {
		return mCreatorGuid;
	}

	public void setCreatorGuid(String creatorGuid) {
		mCreatorGuid = creatorGuid;
	}
	public int getPackageType() {
		return mPackageType;
	}

	public void setPackageType(int packageType) {
		mPackageType = packageType;
	}
	public long getFolderId() {
		return mFolderId;
	}

	public void setFolderId(long folderId) {
		mFolderId = folderId;
	}
	public String getProjectName() {
		return mProjectName;
	}

	public void setProjectName(String projectName) {
		mProjectName = projectName;
	}

    /**
     * @see de.dorrevia.mtext.clientserver.StreamParserReadWrite#writeToStreamParser(de.dorrevia.mtext.clientserver.StreamParser)
     */
    public void writeToStreamParser(de.dorrevia.mtext.clientserver.StreamParser parser)
            throws de.dorrevia.mtext.clientserver.StreamParserException {
        parser.writeLongData(mPackageId);
        parser.writeLongData(mGroupId);
        parser.writeLongData(mVersion);
        // Both dates are passed with an extra int argument to writeObjectData.
        // readFromStreamParser uses the one-argument readObjectData and casts the result to Date,
        // so a value that comes back as anything other than a Date or null fails the cast.
        parser.writeObjectData(mActivationDate, 23);
        parser.writeObjectData(mCreationDate, 23);
        parser.writeStringData(mCreatorGuid);
        parser.writeIntData(mPackageType);
        parser.writeLongData(mFolderId);
        parser.writeStringData(mProjectName);
    }
    /**
     * @see de.dorrevia.mtext.clientserver.StreamParserReadWrite#readFromStreamParser(de.dorrevia.mtext.clientserver.StreamParser)
     */
    public void readFromStreamParser(de.dorrevia.mtext.clientserver.StreamParser parser)
            throws de.dorrevia.mtext.clientserver.StreamParserException {
        // The order must match writeToStreamParser: three longs, two dates, the GUID, the int
        // type, the folder long and the project name. A mismatch misreads every later field.
        mPackageId = parser.readLongData();
        mGroupId = parser.readLongData();
        mVersion = parser.readLongData();
        mActivationDate = (java.util.Date)parser.readObjectData();
        mCreationDate = (java.util.Date)parser.readObjectData();
        mCreatorGuid = parser.readStringData();
        mPackageType = parser.readIntData();
        mFolderId = parser.readLongData();
        mProjectName = parser.readStringData();
    }
    /**
     * @see de.dorrevia.mtext.clientserver.StreamParseable#getStreamParseableId()
     */
    public int getStreamParseableId() {
        // Returns -1 as this type's id, unlike ResultDepartmentInformation, which returns its own
        // positive id.
        return -1;
    }

}
