package de.dorrevia.mtext.editor.common;

import java.util.Date;

/**
 * Conditions for filtering a document list.
 *
 * @dependencies none
 */
public class DocumentListFilterCondition {

    // ------------------------------------ instance variables

    /**
     * Filter name.
     */
    private String mName = null;

    /**
     * Filter description.
     */
    private String mDescription = null;

    /**
     * Earliest creation date.
     */
    private Date mCreatedAfter = null;

    /**
     * Latest creation date.
     */
    private Date mCreatedBefore = null;

    /**
     * Earliest modified date.
     */
    private Date mModifiedAfter = null;

    /**
     * Latest modified date.
     */
    private Date mModifiedBefore = null;

    /**
     * Earliest printed date.
     */
    private Date mPrintedAfter = null;

    /**
     * Latest printed date.
     */
    private Date mPrintedBefore = null;

    /**
     * Earliest locked date.
     */
    private Date mLockedAfter = null;

    /**
     * Latest locked date.
     */
    private Date mLockedBefore = null;

    /**
     * Whether to search for whole words.
     */
    private boolean mWholeWords = false;

    /**
     * Whether to do a case-sensitive search.
     */
    private boolean mCaseSensitive = false;

    /**
     * Whether searching for name OR description.
     */
    private boolean mNameOrDescription = false;

    // ------------------------------------ constructors

    /**
     * Creates a new instance.
     */
    public DocumentListFilterCondition() {
    }

    /**
     * Creates a new instance.
     *
     * @param name the filter name (pattern)
     * @param description the filter description (pattern)
     * @param createdAfter created after that date
     * @param createdBefore created before that date
     */
    public DocumentListFilterCondition(String name, String description, Date createdAfter, Date createdBefore) {
        // The modified, printed and locked bounds stay null, so those ranges accept any date.
        mName = name;
        mDescription = description;
        mCreatedAfter = createdAfter;
        mCreatedBefore = createdBefore;
    }

    /**
     * Creates a new instance.
     *
     * @param name the filter name (pattern)
     * @param description the filter description (pattern)
     * @param createdAfter created after that date
     * @param createdBefore created before that date
     * @param modifiedAfter modified after that date
     * @param modifiedBefore modified before that date
     * @param printedAfter printed after that date
     * @param printedBefore printed before that date
     * @param lockedAfter locked after that date
     * @param lockedBefore locked before that date
     */
    public DocumentListFilterCondition(
        String name, String description,
        Date createdAfter, Date createdBefore,
        Date modifiedAfter, Date modifiedBefore,
        Date printedAfter, Date printedBefore,
        Date lockedAfter, Date lockedBefore)
    {
        mName = name;
        mDescription = description;
        mCreatedAfter = createdAfter;
        mCreatedBefore = createdBefore;
        mModifiedAfter = modifiedAfter;
        mModifiedBefore = modifiedBefore;
        mPrintedAfter = printedAfter;
        mPrintedBefore = printedBefore;
        mLockedAfter = lockedAfter;
        mLockedBefore = lockedBefore;
    }

    /**
     * Creates and returns a copy of this document list filter condition.
     *
     * The caller is the owner of the returned object.
     *
     * @return a copy of this document list filter condition
     */
    public DocumentListFilterCondition copy() {
        // The copy shares the same Date instances as this object, so changing a Date through
        // either one changes both.
        DocumentListFilterCondition result = new DocumentListFilterCondition(
            mName, mDescription,
            mCreatedAfter, mCreatedBefore,
            mModifiedAfter, mModifiedBefore,
            mPrintedAfter, mPrintedBefore,
            mLockedAfter, mLockedBefore);
        result.setWholeWords(mWholeWords);
        result.setCaseSensitive(mCaseSensitive);
        result.setNameOrDescription(mNameOrDescription);
        return result;
    }

    /**
     * Sets the filter for the name of a document for approve filter.
     *
     * @param name the filter for the name of a document
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * Returns the filter for the name of a document for approve filter.
     *
     * @return the filter for the name of a document
     */
    public String getName() {
        return mName;
    }

    /**
     * Sets the filter for the description of a document.
     *
     * @param description the filter for the description of a document
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Returns the filter for the description of a document.
     *
     * @return the filter for the description of a document
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Sets the earliest creation date for the filter.
     *
     * @param date the earliest creation date
     */
    public void setCreatedAfter(Date date) {
        mCreatedAfter = date;
    }

    /**
     * Returns the earliest creation date.
     *
     * @return the earliest creation date
     */
    public Date getCreatedAfter() {
        return mCreatedAfter;
    }

    /**
     * Sets the latest creation date.
     *
     * @param date the latest creation date
     */
    public void setCreatedBefore(Date date) {
        mCreatedBefore = date;
    }

    /**
     * Returns the latest creation date.
     *
     * @return the latest creation date
     */
    public Date getCreatedBefore() {
        return mCreatedBefore;
    }

    /**
     * Sets the earliest last modified date.
     *
     * @param date the earliest last modified date.
     */
    public void setModifiedAfter(Date date) {
        mModifiedAfter = date;
    }

    /**
     * Returns the earliest last modified date.
     *
     * @return the earliest last modified date
     */
    public Date getModifiedAfter() {
        return mModifiedAfter;
    }

    /**
     * Sets the latest last modified date.
     *
     * @param date the latest last modified date
     */
    public void setModifiedBefore(Date date) {
        mModifiedBefore = date;
    }

    /**
     * Returns the latest last modified date.
     *
     * @return the latest last modified date
     */
    public Date getModifiedBefore() {
        return mModifiedBefore;
    }

    /**
     * Sets the earliest last printed date.
     *
     * @param date the earliest last printed date.
     */
    public void setPrintedAfter(Date date) {
        mPrintedAfter = date;
    }

    /**
     * Returns the earliest last printed date.
     *
     * @return the earliest last printed date
     */
    public Date getPrintedAfter() {
        return mPrintedAfter;
    }

    /**
     * Sets the latest last printed date.
     *
     * @param date the latest last printed date
     */
    public void setPrintedBefore(Date date) {
        mPrintedBefore = date;
    }

    /**
     * Returns the latest last printed date.
     *
     * @return the latest last printed date
     */
    public Date getPrintedBefore() {
        return mPrintedBefore;
    }

    /**
     * Sets the earliest locked date.
     *
     * @param date the earliest locked date
     */
    public void setLockedAfter(Date date) {
        mLockedAfter = date;
    }

    /**
     * Returns the earliest locked date.
     *
     * @return the earliest locked date
     */
    public Date getLockedAfter() {
        return mLockedAfter;
    }

    /**
     * Sets the latest locked date.
     *
     * @param date the latest locked date
     */
    public void setLockedBefore(Date date) {
        mLockedBefore = date;
    }

    /**
     * Returns the latest locked date.
     *
     * @return the latest locked date
     */
    public Date getLockedBefore() {
        return mLockedBefore;
    }

    /**
     * Indicates whether a search for whole words is applied.
     *
     * @return <code>true</code> if a search for whole words is applied,
     * <code>false</code> otherwise
     */
    public boolean isWholeWords() {
        return mWholeWords;
    }

    /**
     * Sets whether to apply a search for whole words.
     *
     * @param wholeWords <code>true</code> to apply a search for whole words,
     * <code>false</code> otherwise
     */
    public void setWholeWords(boolean wholeWords) {
        mWholeWords = wholeWords;
    }

    /**
     * Indicates whether a search is case-sensitive.
     *
     * @return <code>true</code> if a search is case-sensitive,
     * <code>false</code> otherwise
     */
    public boolean isCaseSensitive() {
        return mCaseSensitive;
    }

    /**
     * Sets whether to apply a case-sensitive search.
     *
     * @param caseSensitive <code>true</code> to apply a case-sensitive search,
     * <code>false</code> otherwise
     */
    public void setCaseSensitive(boolean caseSensitive) {
        mCaseSensitive = caseSensitive;
    }

    /**
     * Indicates whether a search for name OR description is applied.
     * 
     * @return <code>true</code> if a search for name OR description is applied,
     * <code>false</code> otherwise
     */
    public boolean isNameOrDescription() {
        return mNameOrDescription;
    }

    /**
     * Sets whether to apply a search for name OR description.
     * 
     * @param nameOrDescription <code>true</code> to apply a search for name OR description.,
     * <code>false</code> otherwise
     */
    public void setNameOrDescription(boolean nameOrDescription) {
        mNameOrDescription = nameOrDescription;
    }

    /**
     * Compares a name with a filter for the name.
     *
     * @param nameFromList name from document information
     * @param name name/filter to be compared
     * @param exactName if true, compare name for equality;
     * otherwise apply like filter
     * @param caseSensitive if true, do a case-sensitive comparison
     * @return true if name passes the filter
     */
    private boolean compareNames(String nameFromList, String name, boolean exactName, boolean caseSensitive) {
        // exactName compares the whole string, not words inside it. With exactName false and
        // caseSensitive false, filter "inv" matches "Invoice 2"; with exactName true it matches
        // only "inv" in any case. Neither argument may be null, and approve checks for null before
        // calling.
        boolean result = false;
        if (exactName) {
            if (caseSensitive) {
                if (nameFromList.equals(name)) {
                    result = true;
                }
            } else {
                if (nameFromList.equalsIgnoreCase(name)) {
                    result = true;
                }
            }
        } else {
            if (caseSensitive) {
                // An empty filter string matches every value here, because indexOf("") is 0. In
                // the exact branch it matches only an empty value.
                if (nameFromList.indexOf(name) > -1) {
                    result = true;
                }
            } else {
                // toLowerCase uses the default locale, so case folding can differ between locales.
                if (nameFromList.toLowerCase().indexOf(name.toLowerCase()) > -1) {
                    result = true;
                }
            }
            // XXX use regEx?
        }
        return result;
    }

    /**
     * Compares a date with a filter for a date.
     *
     * @param date date from table model
     * @param afterDate earliest date for filter
     * @param beforeDate latest date for filter
     * @return true if date passes filter
     */
    private boolean compareDates(Date date, Date afterDate, Date beforeDate) {
        // Both bounds are exclusive: with afterDate at 10:00, a date of exactly 10:00 fails. A
        // null bound or a null date skips that side.
        boolean result = true;

        // check afterDate
        if (afterDate != null && date != null) {
            if (!date.after(afterDate)) {
                result = false;
            }
        }

        // check beforeDate
        if (result && beforeDate != null && date != null) {
            if (!date.before(beforeDate)) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Checks whether the document name or the document description matches the
     * document list filter according to the filer settings.
     * If the filter settings specify for a field an empty string, the field is
     * not taken into consideration.
     *
     * @param name  name of document to be checked
     * @param description  documents description to be checked
     * @return <code>true</code> if the document name or description matches
     * the document list filter, <code>false</code> otherwise
     */
    public boolean approve(String name, String description) {
        // A null filter field or null document value leaves that side false instead of ignoring
        // it. In AND mode, which is the default, a null name or description filter therefore
        // rejects every document.
        boolean resultName = false;
        boolean resultDescriprion = false;
        if (mName != null && name != null) {
            if (compareNames(name, mName, mWholeWords, mCaseSensitive)) {
                resultName = true;
            }
        }
        if (mDescription != null && description != null) {
            if (compareNames(description, mDescription, mWholeWords, mCaseSensitive)) {
                resultDescriprion = true;
            }
        }
        
        // OR mode accepts a document when either field matches; AND mode needs both.
        if (isNameOrDescription()) {
            return resultName || resultDescriprion;
        } else {
            return resultName && resultDescriprion;
        }
    }

    /**
     * Checks whether the document information matches the document list filter
     * according to the filer settings.
     * If the filter settings specify for a field an empty string, the field is
     * not taken into consideration.
     *
     * @param name  name of document to be checked
     * @param description  documents description to be checked
     * @param date  documents creation date to be checked
     * @return <code>true</code> if the document information matches the
     * document list filter, <code>false</code> otherwise
     */
    public boolean approve(String name, String description, Date date) {
        boolean result = approve(name, description);

        // A null creation date skips the range check. A non-null date with both bounds null always
        // passes.
        if (date != null) {
            result = result && compareDates(date, mCreatedAfter, mCreatedBefore);
        }

        return result;
    }

    /**
     * Checks whether the complete set of document information matches the
     * document list filter according to the filer settings.
     * If the filter settings specify for a field an empty string, the field is
     * not taken into consideration.
     *
     * @param name  name of document to be checked
     * @param description  documents description to be checked
     * @param dateCreated  documents creation date to be checked
     * @param dateModified  documents modification date to be checked
     * @param datePrinted  documents printing date to be checked
     * @param dateLocked  documents locking date to be checked
     * @return <code>true</code> if the document information matches the
     * document list filter, <code>false</code> otherwise
     */
    public boolean approve(String name, String description,
        Date dateCreated, Date dateModified,
        Date datePrinted, Date dateLocked)
    {
        // Once result is false, the && short-circuit skips every later date check. Each null
        // document date skips its own range.
        boolean result = true;

        if (result) {
            result = approve(name, description, dateCreated);
        }

        if (dateModified != null) {
            result = result && compareDates(dateModified, mModifiedAfter, mModifiedBefore);
        }

        if (datePrinted != null) {
            result = result && compareDates(datePrinted, mPrintedAfter, mPrintedBefore);
        }

        if (dateLocked != null) {
            result = result && compareDates(dateLocked, mLockedAfter, mLockedBefore);
        }

        return result;
    }

    /**
     * Checks whether the document information matches the document list filter
     * according to the filer settings.
     * If the filter settings specify for a field an empty string, the field is
     * not taken into consideration.
     *
     * @param doc document to be checked
     * @return <code>true</code> if the document information matches the
     * document list filter, <code>false</code> otherwise
     */
    public boolean approve(IDocumentInformation doc) {
        // Only the creation date is checked here; the modified, printed and locked bounds play no
        // part. doc must not be null.
        return approve(
            doc.getDocumentName(),
            doc.getDocumentDescription(),
            doc.getCreationTimestamp());
    }

    /**
     * Checks whether the document information matches the document list filter
     * according to the filer settings.
     * If the filter settings specify for a field an empty string, the field is
     * not taken into consideration.
     * The extended approval retrieves extra information like last printed
     * date from the document itself causing delay if running with an
     * unfiltered large document list or a long document list.
     *
     * @param doc document to be checked
     * @return <code>true</code> if the document information matches the
     * document list filter, <code>false</code> otherwise
     * @throws MTextCommonException if no document information is available
     */
    public boolean extendedApprove(IDocumentInformation doc)
        throws MTextCommonException
    {
        // Applies all four date ranges, unlike approve(IDocumentInformation), which checks
        // creation only.
        return approve(
            doc.getDocumentName(),
            doc.getDocumentDescription(),
            doc.getCreationTimestamp(),
            doc.getLastModifiedTimestamp(),
            doc.getLastPrintedTimestamp(),
            doc.getLockedDate());
    }

    /**
     * Returns a brief summary of this filter.
     * 
     * @return a brief summary of this filter
     */
    @Override
    public String toString() {
        // Null fields print as "null". The whole-words and case-sensitive flags are not included.
        StringBuffer result = new StringBuffer();
        result.append("name: ");
        result.append(mName);
        result.append(", desc: ");
        result.append(mDescription);
        result.append(", created after: ");
        result.append(mCreatedAfter);
        result.append(", before: ");
        result.append(mCreatedBefore);
        result.append(", changed after: ");
        result.append(mModifiedAfter);
        result.append(", before: ");
        result.append(mModifiedBefore);
        result.append(", printed after: ");
        result.append(mPrintedAfter);
        result.append(", before: ");
        result.append(mPrintedBefore);
        result.append(", locked after: ");
        result.append(mLockedAfter);
        result.append(", before: ");
        result.append(mLockedBefore);
        result.append(", name or description: ");
        result.append(mNameOrDescription);
        return result.toString();
    }

}
