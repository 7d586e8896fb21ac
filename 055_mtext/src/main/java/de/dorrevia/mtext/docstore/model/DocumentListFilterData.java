/*
 * Builds an ordered list of filter items for a document list from search criteria, each item
 * pairing a filter type code, a value and a database column expression. Every constructor adds
 * items through addItemIfUsefull, which skips null criteria, so only criteria that were supplied
 * end up in the list. Name patterns are first rewritten by cookName, which turns a leading or
 * trailing '*' into the SQL wildcard '%' and, for substring search, pads the pattern with '%'.
 * Name, description and exclusion items come first, and then init appends the date bounds and the
 * lock flag in a fixed order.
 */
package de.dorrevia.mtext.docstore.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class DocumentListFilterData {

    protected static final char WILDCARD_MARK_MTEXT = '*';
    protected static final char WILDCARD_MARK_SQL = '%';

    public static final int FT_UNKNOWN = 0;
    public static final int FT_LIKE_SINGLE = 1;
    public static final int FT_LIKE_LIST = 2;
    public static final int FT_NOT_LIKE_SINGLE = 3;
    public static final int FT_NOT_LIKE_LIST = 4;
    public static final int FT_DATE_GTEQ = 5;
    public static final int FT_DATE_LTEQ = 6;
    public static final int FT_LOCKED = 7;

    /**
     * Stays null until the first non-null criterion is added or a list is passed in, so getItems
     * can return null when no criteria were given.
     */
    protected ArrayList mItems = null;
    protected boolean mNameOrDescription = false;

    public DocumentListFilterData(ArrayList items) {
        mItems = items;
    }

    public DocumentListFilterData(ArrayList items, boolean nameOrDescription) {
        this(items);
        mNameOrDescription = nameOrDescription;
    }

    protected DocumentListFilterData(DocumentListFilterData sourceData) {
        // The new object gets the same list instance as the source, not a copy, so both see any
        // change to that list; a null source gives a null list and false.
        this(sourceData == null ? null : sourceData.getItems(), sourceData == null ? false : sourceData.mNameOrDescription);
    }

    public DocumentListFilterData(String includeName, String excludeName, Date createdAfter, Date createdBefore,
                                  Date modifiedAfter, Date modifiedBefore, Date printedAfter, Date printedBefore, Date lockedAfter,
                                  Date lockedBefore, Boolean locked, String description, boolean exactCase, boolean wholeWords, boolean nameOrDescription) {
        mNameOrDescription = nameOrDescription;
        // Without exactCase the column is wrapped in UPPER and cookName upper-cases the pattern,
        // so both sides of the comparison are in upper case.
        addItemIfUsefull(FT_LIKE_SINGLE, cookName(includeName, exactCase, wholeWords), exactCase ? "DOCNAME" : "UPPER(DOCNAME)");
        addItemIfUsefull(FT_LIKE_SINGLE, cookName(description, exactCase, wholeWords), exactCase ? "DOCDESCRIPTION" : "UPPER(DOCDESCRIPTION)");
        addItemIfUsefull(FT_NOT_LIKE_SINGLE, cookName(excludeName, exactCase, wholeWords), exactCase ? "DOCNAME" : "UPPER(DOCNAME)");
        init(createdAfter, createdBefore, modifiedAfter, modifiedBefore, printedAfter, printedBefore, lockedAfter,
            lockedBefore, locked, description);
    }

    public DocumentListFilterData(Iterator includeNames, Iterator excludeNames, Date createdAfter, Date createdBefore,
            Date modifiedAfter, Date modifiedBefore, Date printedAfter, Date printedBefore, Date lockedAfter,
            Date lockedBefore, Boolean locked, String description) {
        // Iterator names are cooked with exactCase and wholeWord both true, so they keep their
        // case and only an explicit '*' at either end becomes '%'. The description goes in
        // unchanged and is compared against the plain column.
        this.addDocNames(includeNames, false);
        this.addItemIfUsefull(FT_LIKE_SINGLE, description, "DOCDESCRIPTION");
        this.addDocNames(excludeNames, true);
        init(createdAfter, createdBefore, modifiedAfter, modifiedBefore, printedAfter, printedBefore, lockedAfter,
            lockedBefore, locked, description);
    }

    /**
     * A non-null iterator always adds one list item, even when it yields no elements, because the
     * collected list itself is never null; each element is converted with toString.
     */
    private void addDocNames(Iterator names, boolean excludeFlag) {
        if (names != null) {
            ArrayList values = new ArrayList();
            while (names.hasNext()) {
                values.add(cookName(names.next().toString(), true, true));
            }
            this.addItemIfUsefull(excludeFlag ? FT_NOT_LIKE_LIST : FT_LIKE_LIST, values, "DOCNAME");
        }
    }

    private void init(Date createdAfter, Date createdBefore, Date modifiedAfter, Date modifiedBefore, Date printedAfter,
            Date printedBefore, Date lockedAfter, Date lockedBefore, Boolean locked, String description) {

        this.addItemIfUsefull(FT_DATE_GTEQ, createdAfter, "DOCCREATEDDATE");
        this.addItemIfUsefull(FT_DATE_LTEQ, createdBefore, "DOCCREATEDDATE");

        this.addItemIfUsefull(FT_DATE_GTEQ, modifiedAfter, "DOCCHANGEDDATE");
        this.addItemIfUsefull(FT_DATE_LTEQ, modifiedBefore, "DOCCHANGEDDATE");

        this.addItemIfUsefull(FT_DATE_GTEQ, printedAfter, "DOCPRINTEDDATE");
        this.addItemIfUsefull(FT_DATE_LTEQ, printedBefore, "DOCPRINTEDDATE");

        this.addItemIfUsefull(FT_DATE_GTEQ, lockedAfter, "DOCLOCKEDDATE");
        this.addItemIfUsefull(FT_DATE_LTEQ, lockedBefore, "DOCLOCKEDDATE");

        this.addItemIfUsefull(FT_LOCKED, locked, "DOCLOCKTYPE");
    }

    /**
     * Items are appended in call order, so the order of the calls in the constructors and in init
     * fixes the item order.
     */
    private void addItemIfUsefull(int type, Object value, String fieldName) {
        if (value != null) {
            if (mItems == null) {
                mItems = new ArrayList();
            }
            mItems.add(new DocumentListFilterItem(type, value, fieldName));
        }
    }

    /**
     * Only the first and last characters are examined, and any '*' in between stays as it is. For
     * example, "abc" with exactCase and wholeWord false becomes "%ABC%", and "*abc" with wholeWord
     * true becomes "%abc". A lone "*" first becomes "%"; when wholeWord is false it then gets a
     * second '%', because its last character is no longer '*', giving "%%". An empty string is
     * returned unchanged.
     */
    private String cookName(String name, boolean exactCase, boolean wholeWord) {
        if (name != null) {
            if (name.length() <= 0) {
                return name;
            }
            StringBuffer buffer = new StringBuffer(exactCase ? name : name.toUpperCase());
            if (buffer.charAt(0) == WILDCARD_MARK_MTEXT) {
                buffer.setCharAt(0, WILDCARD_MARK_SQL);
            } else {
                if (!wholeWord) {
                    buffer.insert(0, WILDCARD_MARK_SQL);
                }
            }
            int last = buffer.length() - 1;
            if (buffer.charAt(last) == WILDCARD_MARK_MTEXT) {
                buffer.setCharAt(last, WILDCARD_MARK_SQL);
            } else {
                if (!wholeWord) {
                    buffer.append(WILDCARD_MARK_SQL);
                }
            }
            return buffer.toString();
        } else {
            return null;
        }
    }

    public ArrayList getItems() {
        return mItems;
    }

    public void setItems(ArrayList items) {
        mItems = items;
    }

    public boolean isNameOrDescription() {
        return mNameOrDescription;
    }

    public void setNameOrDescription(boolean nameOrDescription) {
        mNameOrDescription = nameOrDescription;
    }
}
