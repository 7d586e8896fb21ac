/*
 * Holds the metadata of one stored document version: a fixed document id, a version number, who
 * changed it and when, title, description, password, charset, a count and a content hash. The
 * version number uses -1 to mean "not assigned", so setVersion succeeds only while it is -1, and
 * resetVersion brings it back to -1. The deletion flag and the DocumentState are two views of one
 * fact. setDeletion and both setState overloads write both fields together, so isDeletion is true
 * exactly when getState is DELETED.
 */
package de.dorrevia.mtext.docstore.model;

import de.dorrevia.mtext.docstore.storage.InvalidArgumentException;
import de.dorrevia.mtext.docstore.storage.NotAllowedException;
import de.dorrevia.mtext.util.StringUtilities;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.text.MessageFormat;
import java.util.Date;

public class DocumentVersion
{
    /**
     * A run of spaces that setContentHash turns into the empty string.
     */
    private static final String EMPTY_CONTENT_HASH = "                                        ";

    /**
     * The only field fixed at construction; the others can be changed through setters.
     */
    private final long mDocumentId;
    /**
     * -1 is the sentinel for "no version assigned" and is the only value that lets setVersion
     * write a new number.
     */
    private long mVersionNumber;
    private DocumentUser mChanger;
    private Date mChangedDate;
    private String mDescription;
    private String mTitle;
    private String mPassword;
    private String mCharset;
    private int mSgnCount;
    /**
     * Starts false while mState starts ALIVE, so the two fields agree from construction on.
     */
    private boolean mDeletion;
    private DocumentState mState;

    /**
     * Starts as the empty string rather than null, so a version whose hash was never set reports
     * "".
     */
    protected String mContentHash = "";

    /**
     * Pairs each state with the integer code that getIntState returns and getDocumentState maps
     * back.
     */
    public static enum DocumentState
    {
        ALIVE(0), DELETED(1);

        private int mState;

        DocumentState(int state)
        {
            mState = state;
        }

        public int getIntState()
        {
            return mState;
        }

        /**
         * Inverse of getIntState: 1 gives DELETED, and any other code but 0, for example 2, throws
         * InvalidArgumentException with all valid states listed.
         */
        public static DocumentState getDocumentState(int state) throws InvalidArgumentException
        {
            switch (state)
            {
                case 0:
                    return ALIVE;

                case 1:
                    return DELETED;

                default:
                    String errMsg = MessageFormat.format("Invalid document state {0} has been passed. Expected document state is one of these {1}",
                            state, getAllStates());
                    throw new InvalidArgumentException(errMsg);
            }
        }

        /**
         * Builds the list for the error message from each constant's toString plus a space, giving
         * "0(ALIVE) 1(DELETED) ".
         */
        private static String getAllStates()
        {
            StringBuilder sb = new StringBuilder();
            for (DocumentState ds : DocumentState.values())
            {
                sb.append(ds.toString());
                sb.append(" ");
            }

            return sb.toString();
        }

        @Override
        public String toString()
        {
            // Puts the code before the constant name, for example "1(DELETED)"; getAllStates
            // prints states in this form.
            return Integer.toString(mState) + "(" + this.name() + ")";
        }
    }

    /**
     * Assigns the version directly, so unless versionNum is -1 a later setVersion throws until
     * resetVersion is called.
     */
    public DocumentVersion(long docId, long versionNum)
    {
        mDocumentId = docId;
        mVersionNumber = versionNum;
        mSgnCount = 0;
        mState = DocumentState.ALIVE;
    }

    /**
     * Create document version descriptor without version
     */
    public DocumentVersion(long docId)
    {
        mDocumentId = docId;
        // Leaves the version unassigned so setVersion can fill it in once.
        mVersionNumber = -1;
        mSgnCount = 0;
        mState = DocumentState.ALIVE;
    }

    public long getDocumentId()
    {
        return mDocumentId;
    }

    public long getVersion()
    {
        return mVersionNumber;
    }

    /**
     * Set version number of the document version, the version number can only be set in case it has not been set before or has been reset by
     * calling resetVersion. It is not allowed to change  the version number through this method if the version number has been set before.
     */
    public void setVersion(long versionNum) throws NotAllowedException
    {
        // For example, new DocumentVersion(5) followed by setVersion(3) stores 3, and a second
        // setVersion(4) throws NotAllowedException. Passing -1 keeps the version unassigned.
        if (mVersionNumber == -1)
            mVersionNumber = versionNum;
        else
            throw new NotAllowedException("It is not allowed to change version number if the number has been already set.");
    }

    public void resetVersion()
    {
        // Returns to the sentinel so the next setVersion is accepted.
        mVersionNumber = -1;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public void setDescription(String description)
    {
        mDescription = description;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public DocumentUser getChanger()
    {
        return mChanger;
    }

    public void setChanger(DocumentUser changer)
    {
        mChanger = changer;
    }

    public Date getChangeDate()
    {
        return mChangedDate;
    }

    public void setChangeDate(Date date)
    {
        mChangedDate = date;
    }

    public String getPassword()
    {
        return mPassword;
    }

    public void setPassword(String password)
    {
        mPassword = password;
    }

    public String getCharset()
    {
        return mCharset;
    }

    public void setCharset(String charset)
    {
        mCharset = charset;
    }

    public int getSgnCount()
    {
        return mSgnCount;
    }

    public void setSgnCount(int cnt)
    {
        mSgnCount = cnt;
    }

    public boolean isDeletion()
    {
        return mDeletion;
    }

    public void setDeletion(boolean value)
    {
        // Writes both the flag and the state so that getState and isDeletion stay consistent.
        if (value)
        {
            mDeletion = true;
            mState = DocumentState.DELETED;
        }
        else
        {
            mDeletion = false;
            mState = DocumentState.ALIVE;
        }
    }

    /**
     * Only a value equal to the constant, all of its spaces included, is normalised. A blank
     * string of any other length, and every other value, is stored unchanged.
     */
    @SuppressFBWarnings("SECUHE")
    public void setContentHash(String contentHash)
    {
        // a blank hash is stored as the empty string
        if (!StringUtilities.isEmpty(contentHash) && EMPTY_CONTENT_HASH.equals(contentHash))
            mContentHash = "";
        else
            mContentHash = contentHash;
    }

    public String getContentHash()
    {
        return mContentHash;
    }

    public DocumentState getState()
    {
        return mState;
    }

    public void setState(DocumentState state)
    {
        mState = state;
        // Derived from the state, so setState(DELETED) also makes isDeletion return true.
        mDeletion = (mState == DocumentState.DELETED);
    }

    public void setState(int state) throws InvalidArgumentException
    {
        // An invalid code throws here before either field is written, leaving the object
        // unchanged.
        mState = DocumentState.getDocumentState(state);
        mDeletion = (mState == DocumentState.DELETED);
    }
}
