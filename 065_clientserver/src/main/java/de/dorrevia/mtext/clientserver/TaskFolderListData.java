/*
 * Request for listing folder contents or querying resources, built on the folder-operation data
 * (folder, parent and permission flag). The list type selects one of the FOLDER_LIST_* or QUERY_*
 * kinds, and document type, depth, filter, limits, sort, prefix, validity date, folder names,
 * locale and a project-subfolder flag refine it. Everything is sent through a StreamParser:
 * optional groups are preceded by a boolean presence flag and the folder array by its length. Read
 * and write must stay in step field for field. A separate serialPersistentFields array names the
 * subset of fields for Java serialization.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.api.Filter;
import de.dorrevia.mtext.docstore.model.DocumentType;
import de.dorrevia.mtext.docstore.model.FilterConverter;
import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.storage.InvalidArgumentException;
import de.dorrevia.mtext.resource.ResourceType;

import java.io.ObjectStreamField;
import java.util.Date;
import java.util.Locale;

public class TaskFolderListData
        extends TaskFolderOpData
{
    /**
     * List kinds selected through setListType; mListType stays at FOLDER_LIST_UNKNOWN (-1) until
     * set.
     */
    public static final int FOLDER_LIST_UNKNOWN = -1;
    public static final int FOLDER_LIST_DOCUMENTS = 0;
    public static final int FOLDER_LIST_MODELSANDDOCS = 1;
    public static final int FOLDER_LIST_FOLDERS = 2;
    public static final int FOLDER_LIST_DOCUMENTHEADERS = 3;
    public static final int FOLDER_LIST_MODELHEADERS = 4;
    public static final int FOLDER_LIST_FOLDERTREE = 5;
    public static final int FOLDER_LIST_FOLDERHASDOCS = 6;
    public static final int FOLDER_LIST_RESOURCEHEADERS = 7;
    public static final int FOLDER_LIST_FACETS = 8;
    public static final int FOLDER_LIST_RESOURCES = 9;
    public static final int QUERY_RESOURCES = 10;
    public static final int FOLDER_LIST_RESOURCES_SINGLE_FOLDER = 11;
    public static final int FOLDER_LIST_FAVOURITEHEADERS = 12;
    public static final int FOLDER_GET_DOCUMENT_COUNT = 13;
    public static final int FOLDER_LIST_DOCUMENT_FACETS = 14;
    public static final int FOLDER_LIST_PROJECT_RESOURCES_SINGLE_FOLDER = 15;
    public static final int QUERY_RESOURCES_PREFETCH = 16;

    public int getListType()
    {
        return mListType;
    }

    public void setListType(int value)
    {
        mListType = value;
    }

    public DocumentType getDocumentType()
    {
        return mDocumentType;
    }

    public void setDocumentType(DocumentType value)
    {
        mDocumentType = value;
    }

    public int getDepth()
    {
        return mDepth;
    }

    public void setDepth(int value)
    {
        mDepth = value;
    }

    public ListFilter getFilter()
    {
        return mFilter;
    }

    public void setFilter(ListFilter filter)
    {
        mFilter = filter;
    }

    /**
     * Converts a generic API Filter for the given resource type into a ListFilter through
     * FilterConverter, then stores it, replacing any earlier filter.
     */
    public void setFilter(
            Filter filter,
            ResourceType resourceType)
    {
        setFilter(
                FilterConverter.convertFilter(
                        filter,
                        resourceType));
    }

    public int getMaxExecutionTime()
    {
        return mMaxExecution;
    }

    public void setMaxExecutionTime(int value)
    {
        mMaxExecution = value;
    }

    /**
     * <p>Returns the targeted locale to return sorted
     * resources.</p>
     * 
     * @return The targeted locale
     */
    public Locale getLocale()
    {
        return mLocale;
    }

    /**
     * <p>Sets the targeted locale to return sorted
     * resources.</p>
     * 
     * @param locale The targeted locale
     */
    public void setLocale(Locale locale)
    {
        mLocale = locale;
    }

    public int getResultLimit()
    {
        return mResultLimit;
    }

    public void setResultLimit(int resultLimit)
    {
        mResultLimit = resultLimit;
    }

    /**
     * The skip id is only sent together with a positive result limit; otherwise the receiving side
     * resets it to -1.
     */
    public long getSkipDocmentID()
    {
        return mSkipDocmentID;
    }

    public void setSkipDocmentID(long skipDocmentID)
    {
        mSkipDocmentID = skipDocmentID;
    }

    public int getSortBy()
    {
        return mSortBy;
    }

    public void setSortBy(int sortBy)
    {
        mSortBy = sortBy;
    }

    @Override
    public void readFromStreamParser(StreamParser parser)
            throws StreamParserException
    {
        super.readFromStreamParser(parser);
        mListType = parser.readIntData();
        try
        {
            // The document type travels as its int value. A value that getDocumentType rejects is
            // rewrapped as StreamParserException, so callers see a single failure type for a bad
            // stream.
            mDocumentType = DocumentType.getDocumentType(
                    parser.readIntData());
        }
        catch (InvalidArgumentException e)
        {
            throw new StreamParserException(
                    e.getMessage(),
                    e);
        }
        mDepth = parser.readIntData();
        mMaxExecution = parser.readIntData();

        // a leading flag tells whether the optional values follow
        if (parser.readBooleanData())
        {
            mFilter = (ListFilter)parser.readObjectData();
        }
        else
        {
            mFilter = null;
        }
        // Limit and skip id travel only as a pair. When the flag is false they reset to 0 and -1,
        // matching the field defaults. Example: the writer has limit 0 and skip id 42, so it
        // writes false and the reader ends with limit 0 and skip id -1.
        if (parser.readBooleanData())
        {
            mResultLimit = parser.readIntData();
            mSkipDocmentID = parser.readLongData();
        }
        else
        {
            mResultLimit = 0;
            mSkipDocmentID = -1L;
        }
        mSortBy = parser.readIntData();
        mPrefix = parser.readStringData();
        mValidAtDate = (Date)parser.readObjectData();
        // A count of zero yields a null array, so an empty array sent by the writer comes back as
        // null.
        int len = parser.readIntData();
        if (len > 0)
        {
            mFolders = new String[len];
            for (int i = 0; i < mFolders.length; i++)
            {
                mFolders[i] = parser.readStringData();
            }
        }
        else
        {
            mFolders = null;
        }
        // The locale and the project-subfolder flag come last, matching the end of
        // writeToStreamParser.
        mLocale = (Locale)parser.readObjectData();
        mIncludeProjectSubfolders = parser.readBooleanData();
    }

    @Override
    public void writeToStreamParser(StreamParser parser)
            throws StreamParserException
    {
        super.writeToStreamParser(parser);
        parser.writeIntData(mListType);
        // getTypeValue is called without a null check, so mDocumentType must stay non-null; it
        // starts as UNKNOWN.
        parser.writeIntData(mDocumentType.getTypeValue());
        parser.writeIntData(mDepth);
        parser.writeIntData(mMaxExecution);
        if (mFilter == null)
        {
            parser.writeBooleanData(false);
        }
        else
        {
            parser.writeBooleanData(true);
            parser.writeObjectData(
                    mFilter,
                    26);
        }
        // A zero or negative limit writes only the false flag and drops both values.
        if (mResultLimit <= 0)
        {
            parser.writeBooleanData(false);
        }
        else
        {
            parser.writeBooleanData(true);
            parser.writeIntData(mResultLimit);
            parser.writeLongData(mSkipDocmentID);
        }
        parser.writeIntData(mSortBy);
        parser.writeStringData(mPrefix);
        parser.writeObjectData(mValidAtDate);
        // A null array is written as count 0, the same as an empty one.
        if (mFolders == null)
        {
            parser.writeIntData(0);
        }
        else
        {
            parser.writeIntData(mFolders.length);
            for (int i = 0; i < mFolders.length; i++)
            {
                parser.writeStringData(mFolders[i]);
            }
        }
        parser.writeObjectData(mLocale);
        parser.writeBooleanData(mIncludeProjectSubfolders);
    }

    @Override
    public int getStreamParseableId()
    {
        return 1007;
    }

    /**
     * <p>Returns an array of folder names to be searched for
     * resources.</p>
     * 
     * @return The names of the folders
     */
    public String[] getFolders()
    {
        return mFolders;
    }

    /**
     * Sets the array of folder names that can be used to
     * search for resources.
     * 
     * @param folders The names of the folders
     */
    public void setFolders(String[] folders)
    {
        mFolders = folders;
    }

    public String getPrefix()
    {
        return mPrefix;
    }

    public void setPrefix(String prefix)
    {
        mPrefix = prefix;
    }

    /**
     * Returns the {@link Date} at which the listed resources
     * have to be valid.
     * 
     * @return The valid-at {@link Date}
     */
    public Date getValidAtDate()
    {
        return mValidAtDate;
    }

    public void setValidAtDate(Date validAtDate)
    {
        mValidAtDate = validAtDate;
    }

    /**
     * Returns if project subfolders will be included or
     * do not be included
     * 
     * @return <code>true</code> if project subfolders
     *         will be included. Otherwise
     *         <code>false</code>.
     */
    public boolean isIncludeProjectSubfolders()
    {
        return mIncludeProjectSubfolders;
    }

    public void setIncludeProjectSubfolders(boolean includeProjectSubfolders)
    {
        mIncludeProjectSubfolders = includeProjectSubfolders;
    }

    /**
     * Lists the list type, document type, depth, limit, skip id, filter, maximum execution time
     * and locale. If Java serialization is applied to this class, sort order, prefix, validity
     * date, folders and the project-subfolder flag are not among the fields it saves.
     */
    private static final ObjectStreamField[] serialPersistentFields =
            {
                new ObjectStreamField(
                        "mListType",
                        Integer.TYPE),
                new ObjectStreamField(
                        "mDocumentType",
                        DocumentType.class),
                new ObjectStreamField(
                        "mDepth",
                        Integer.TYPE),
                new ObjectStreamField(
                        "mResultLimit",
                        Integer.TYPE),
                new ObjectStreamField(
                        "mSkipDocmentID",
                        Long.TYPE),
                new ObjectStreamField(
                        "mFilter",
                        ListFilter.class),
                new ObjectStreamField(
                        "mMaxExecution",
                        Integer.TYPE),
                new ObjectStreamField(
                        "mLocale",
                        Locale.class)
            };

    private static final long serialVersionUID = -4127739933244652037L;

    public TaskFolderListData()
    {
        // Hands 2 to the base constructor as this task's id.
        super(2);
    }

    /**
     * The defaults match what the read side restores when an optional group is absent: limit 0 and
     * skip id -1.
     */
    protected int mListType = FOLDER_LIST_UNKNOWN;
    protected DocumentType mDocumentType = DocumentType.UNKNOWN;
    protected int mDepth = 1;
    protected int mResultLimit = 0;
    protected long mSkipDocmentID = -1;
    protected int mSortBy = 0;
    private ListFilter mFilter = null;
    private String[] mFolders;
    private String mPrefix;
    private Date mValidAtDate;
    private int mMaxExecution = 0;
    private Locale mLocale;
    private boolean mIncludeProjectSubfolders;
}
