/*
 * Carries the metadata of one version of a stored document: the owning document id, a version
 * number, who changed it and when, descriptive text, a signature count, a content hash and its
 * life state. The version number uses -1 as its unset mark and can be set once, until resetVersion
 * clears it again. The deletion flag and the DocumentState describe the same fact, and every
 * setter for either one updates both. The nested enum maps the stored ints 0 and 1 to ALIVE and
 * DELETED.
 */
package de.dorrevia.mtext.docstore.model;

import de.dorrevia.mtext.docstore.storage.InvalidArgumentException;
import de.dorrevia.mtext.docstore.storage.NotAllowedException;
import de.dorrevia.mtext.util.StringUtilities;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.text.MessageFormat;
import java.util.Date;

public class DocumentVersion {
    /**
     * setContentHash treats an all-space hash as no hash and stores an empty string instead.
     */
    private static final String EMPTY_CONTENT_HASH = "                                        ";
    private final long mDocumentId;
    private long mVersionNumber;
    private DocumentUser mChanger;
    private Date mChangedDate;
    private String mDescription;
    private String mTitle;
    private String mPassword;
    private String mCharset;
    private int mSgnCount;  // number of signatures assigned to the version
    private boolean mDeletion;
    private DocumentState mState;
    /**
     * Starts as an empty string rather than null, so getContentHash on a new version returns "".
     */
    protected String mContentHash = "";

    public DocumentVersion(long docId, long versionNum) {
        mDocumentId = docId;
        mVersionNumber = versionNum;
        mSgnCount = 0;
        mState = DocumentState.ALIVE;
    }

    /**
     * Leaves the version unset at -1 so that setVersion can assign it later.
     */
    public DocumentVersion(long docId) {
        mDocumentId = docId;
        mVersionNumber = -1;
        mSgnCount = 0;
        mState = DocumentState.ALIVE;
    }

    public long getDocumentId() {
        return mDocumentId;
    }

    public long getVersion() {
        return mVersionNumber;
    }

    /**
     * For example, new DocumentVersion(7) followed by setVersion(3) succeeds, a second
     * setVersion(4) throws, and after resetVersion setVersion(4) succeeds. Passing -1 leaves the
     * number unset, so a later call is still allowed.
     */
    public void setVersion(long versionNum) throws NotAllowedException {
        if (mVersionNumber == -1) {
            mVersionNumber = versionNum;
        } else {
            throw new NotAllowedException("It is not allowed to change version number if the number has been already set.");
        }
    }

    public void resetVersion() {
        mVersionNumber = -1;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public DocumentUser getChanger() {
        return mChanger;
    }

    public void setChanger(DocumentUser changer) {
        mChanger = changer;
    }

    public Date getChangeDate() {
        return mChangedDate;
    }

    public void setChangeDate(Date date) {
        mChangedDate = date;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getCharset() {
        return mCharset;
    }

    public void setCharset(String charset) {
        mCharset = charset;
    }

    public int getSgnCount() {
        return mSgnCount;
    }

    public void setSgnCount(int cnt) {
        mSgnCount = cnt;
    }

    public boolean isDeletion() {
        return mDeletion;
    }

    /**
     * Keeps mState in step with the flag, so isDeletion and getState agree.
     */
    public void setDeletion(boolean value) {
        if (value) {
            mDeletion = true;
            mState = DocumentState.DELETED;
        } else {
            mDeletion = false;
            mState = DocumentState.ALIVE;
        }
    }

	/**
	 * Sets the content hash. A defensive coding, that an empty string will be assigned if
	 * the hash value == spaces.
	 *
	 * @param contentHash
	 *            The content hash.
     */
    @SuppressFBWarnings("SECUHE")
    public void setContentHash(String contentHash) {
		// Values that StringUtilities.isEmpty reports as empty are stored as given, without the
		// all-space check.
		if (StringUtilities.isEmpty(contentHash)) {
			mContentHash = contentHash;
		} else if (EMPTY_CONTENT_HASH.equals(contentHash)) {
			mContentHash = "";
		} else {
			mContentHash = contentHash;
		}
	}


    public String getContentHash() {
        return mContentHash;
    }

    public DocumentState getState() {
        return mState;
    }

    public void setState(DocumentState state) {
        mState = state;
        mDeletion = (mState == DocumentState.DELETED) ? true : false;
    }

    public void setState(int state) throws InvalidArgumentException {
        // If the int is not 0 or 1, the lookup throws before the assignment, so neither field
        // changes.
        mState = DocumentState.getDocumentState(state);
        mDeletion = (mState == DocumentState.DELETED) ? true : false;
    }

    /**
     * Represents document life state
     */
    public static enum DocumentState {
        ALIVE(0),
        DELETED(1);

        private int mState;

        DocumentState(int state) {
            mState = state;
        }

        public int getIntState() {
            return mState;
        }

        public static DocumentState getDocumentState(int state) throws InvalidArgumentException {
            switch (state) {
                case 0:
                    return(ALIVE);
                case 1:
                    return(DELETED);
                default:
                    // The message lists every state through getAllStates, for example "0(ALIVE)
                    // 1(DELETED) ".
                    String errMsg = MessageFormat.format("Invalid document state {0} has been passed. Expected document state is one of these {1}",
                        Integer.valueOf(state), getAllStates());
                    throw new InvalidArgumentException(errMsg);
            }
        }

        private static String getAllStates() {
            StringBuilder sb = new StringBuilder();
            DocumentState[] values = DocumentState.values();
            for (DocumentState ds : values) {
                sb.append(ds.toString());
                sb.append(" ");
            }
            return(sb.toString());
        }

        @Override
        public String toString() {
            // Uses name() for the constant's name because toString itself is overridden; DELETED
            // prints as "1(DELETED)".
            return(Integer.toString(mState) + "(" + name() + ")");
        }
    }
}
