package de.dorrevia.mtext.editor.ui;

import java.util.ArrayList;

import javax.print.PrintService;

/**
 * A class that encapsulates the parameters of a print command.
 */
public class PrintCommandParameters
{
    /** Whether a preview is to be shown prior to the actual printing. */
    private boolean mShowPreview;

    /** The number of copies to print. */
    private int mCopies = 0;

    /**
     * Like the copy count, this starts at 0 until a setter is called.
     */
    private int mReprint = 0;

    /** A list of duplicates to print. */
    private int[] mDuplicates = new int[0];

    /** A list of page ranges to print. */
    private final ArrayList mRanges = new ArrayList();

    /** The name of the managed file device to print the document to. */
    private String mMfdDestinationName;

    /**
     * An optional array which contains the names of the additional printing procedures called after the mfd printing procedure.
     */
    private String[] mAdditionalDestinationsNames;

    /**
     * Whether a printer selection dialog is to be shown prior to printing or not.
     */
    private boolean mShowDialog;

    /**
     * If not <code>null</code> then the document is to be printed to the local printer represented by this print service.
     */
    private PrintService mPrinter;

    /**
     * Whether a preview is to be shown prior to the actual printing or not.
     * @return Whether the preview is to be shown
     */
    public boolean isShowPreview()
    {
        return mShowPreview;
    }

    void setShowPreview(boolean showPreview)
    {
        this.mShowPreview = showPreview;
    }

    /**
     * Returns the copy count to print.
     * @return The count of copies to print.
     */
    public int getCopies()
    {
        return mCopies;
    }

    void setCopies(int copies)
    {
        this.mCopies = copies;
    }

    public int getReprint()
    {
        return mReprint;
    }

    void setReprint(int reprint)
    {
        this.mReprint = reprint;
    }

    /**
     * Reuses the last range only while its start is still unset (-1), so a preceding rangeEnd is
     * completed. Otherwise a new range is appended. For example, rangeEnd(5) then rangeStart(2)
     * gives 2..5, while rangeStart(3) then rangeStart(9) gives two ranges, 3..open and 9..open.
     */
    void rangeStart(int start)
    {
        Range range = null;
        if (getRangeCount() > 0)
        {
            range = getRange(getRangeCount() - 1);
            if (range.getStart() > -1)
            {
                range = null;
            }
        }
        range = checkRangeNotNull(range);
        range.setStart(start);
    }

    /**
     * Appends the new range to the list before returning it, so the caller's later setStart or
     * setEnd changes the stored entry.
     */
    private Range checkRangeNotNull(Range range)
    {
        if (range == null)
        {
            range = new Range();
            this.mRanges.add(range);
        }
        return range;
    }

    /**
     * Mirrors rangeStart. The last range is completed only while its end is still
     * Integer.MAX_VALUE. For example, rangeStart(3) then rangeEnd(7) gives the single range 3..7.
     */
    void rangeEnd(int end)
    {
        Range range = null;
        if (getRangeCount() > 0)
        {
            range = getRange(getRangeCount() - 1);
            if (range.getEnd() < Integer.MAX_VALUE)
            {
                range = null;
            }
        }
        range = checkRangeNotNull(range);
        range.setEnd(end);
    }

    public int getRangeCount()
    {
        return this.mRanges.size();
    }

    /**
     * Returns the stored Range itself, so changes through its setters affect these parameters.
     */
    public Range getRange(int i)
    {
        return (Range) this.mRanges.get(i);
    }

    /**
     * Returns the internal array, not a copy. It is empty when no duplicate was added.
     */
    public int[] getDuplicates()
    {
        return mDuplicates;
    }

    /**
     * Grows the array by exactly one element for each call, keeping insertion order. Repeated
     * values are kept.
     */
    public void addDuplicate(int duplicate)
    {
        int[] prev = this.mDuplicates;
        this.mDuplicates = new int[prev.length + 1];
        System.arraycopy(prev, 0, this.mDuplicates, 0, prev.length);
        this.mDuplicates[prev.length] = duplicate;
    }

    /**
     * A start of -1 means no start was given, and an end of Integer.MAX_VALUE means the range is
     * open at the end. Setting either of these values explicitly looks the same as never setting
     * it.
     */
    public static class Range
    {
        private int mStart = -1;

        private int mEnd = Integer.MAX_VALUE;

        public int getStart()
        {
            return this.mStart;
        }

        void setStart(int start)
        {
            this.mStart = start;
        }

        public int getEnd()
        {
            return this.mEnd;
        }

        void setEnd(int end)
        {
            this.mEnd = end;
        }
    }

    /**
     * Returns the name of the managed file device to print the document to.
     * @return The name of the managed file device to print the document to or <code>null</code>.
     */
    public String getMfdDestinationName()
    {
        return mMfdDestinationName;
    }

    /**
     * Sets the name of the managed file device to print the document to.
     * @param mfdDestinationName The managed file device name to set.
     */
    public void setMfdDestinationName(String mfdDestinationName)
    {
        this.mMfdDestinationName = mfdDestinationName;
    }

    /**
     * Returns an optional array of strings which contains the names of the additional printing procedures called after the mfd
     * printing procedure.
     * @return an array of strings which contains the names of the additional printing procedures called after the mfd printing
     *         procedure or <code>null</code> if no additional procedures are defined.
     * @see #getMfdDestinationName()
     */
    public String[] getAdditionalDestinationsNames()
    {
        return mAdditionalDestinationsNames;
    }

    /**
     * Defines the optional array of strings which contain the names of the additional printing procedures called after the mfd
     * printing procedure.
     * @param additionalDestinationsNames optional array of strings which contain the names of the additional printing
     *        procedures called after the mfd printing procedure.
     * @see #setMfdDestinationName(String)
     */
    public void setAdditionalDestinationsNames(String[] additionalDestinationsNames)
    {
        this.mAdditionalDestinationsNames = additionalDestinationsNames;
    }

    /**
     * Returns whether a printer selection dialog is to be shown prior to printing or not.
     * See {@link #setShowDialog(boolean)}.
     * @return whether a printer selection dialog is to be shown prior to printing or not
     */
    public boolean isShowDialog()
    {
        return mShowDialog;
    }

    /**
     * Whether a printer selection dialog is to be shown prior to printing or not. See {@link #isShowDialog()}.
     * @param showDialog <code>true</code> to show a printer selection dialog.
     */
    public void setShowDialog(boolean showDialog)
    {
        this.mShowDialog = showDialog;
    }

    /**
     * Returns the local printer represented by its print service.
     * @return The local printer represented by its print service.
     */
    public PrintService getPrinter()
    {
        return mPrinter;
    }

    /**
     * Sets the local printer represented by its print service.
     * @param printer The printer to set.
     * @see #setShowDialog(boolean)
     */
    public void setPrinter(PrintService printer)
    {
        mPrinter = printer;
    }


}
