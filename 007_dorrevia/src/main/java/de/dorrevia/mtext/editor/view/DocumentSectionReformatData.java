/*
 * Holds per-section state that a reformat run reads and updates. This includes the current and
 * backup height counters and the column-rebalancing flag with its view and element indices. It
 * also keeps a list of entries to remove when rebalancing, the current column index, the column
 * inset state, the last paragraph box start, the previous line descent, and optional starting page
 * and footnote numbers. The accessors store and return values, except setColumnIdx, which also
 * forwards the index to the column inset state.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.model.CommandBox;

import java.util.ArrayList;
import java.util.List;

class DocumentSectionReformatData extends ReformatData {
    private HeightCounter mHeightCounter;
    private HeightCounter mBackupHeightCounter;
    private boolean mRebalancingColumns;
    private int mRebalancingViewIndex;
    private int mRebalancingElementIndex;
    /**
     * Created once in the constructor and never replaced, since there is no setter. Callers add to
     * and clear the list returned by getRemoveOnRebalancing directly.
     */
    private List mRemoveOnRebalancing;
    private boolean mFirstReformat;
    private int mColumnIdx;
    private CommandBox mLastParagraphBoxStart;
    private ColumnInsetState mColumnIndents;
    private RebalancingData mRebalancingData;
    private boolean mPageNumberStartReset;
    private int mSectionPrevLineDescent;
    /**
     * Null means no starting page number has been set; the same holds for mFootnoteNumberStart.
     */
    private Integer mPageNumberStart = null;
    private Integer mFootnoteNumberStart = null;

    DocumentSectionReformatData() {
        // A fresh instance starts as a first reformat with no height counter, rebalancing off at
        // view and element index 0, an empty removal list and a new RebalancingData. The column
        // index and previous line descent start at 0, and the page number reset flag starts false.
        mHeightCounter = null;
        mFirstReformat = true;
        mRebalancingColumns = false;
        mRebalancingViewIndex = 0;
        mRebalancingElementIndex = 0;
        mRemoveOnRebalancing = new ArrayList();
        mRebalancingData = new RebalancingData();
    }

    HeightCounter getHeightCounter() {
        return mHeightCounter;
    }

    void setHeightCounter(HeightCounter heightCounter) {
        mHeightCounter = heightCounter;
    }

    boolean isRebalancingColumns() {
        return mRebalancingColumns;
    }

    void setRebalancingColumns(boolean rebalancingColumns) {
        mRebalancingColumns = rebalancingColumns;
    }

    int getRebalancingViewIndex() {
        return mRebalancingViewIndex;
    }

    void setRebalancingViewIndex(int rebalancingViewIndex) {
        mRebalancingViewIndex = rebalancingViewIndex;
    }

    int getRebalancingElementIndex() {
        return mRebalancingElementIndex;
    }

    void setRebalancingElementIndex(int rebalancingElementIndex) {
        mRebalancingElementIndex = rebalancingElementIndex;
    }

    boolean isFirstReformat() {
        return mFirstReformat;
    }

    void setFirstReformat(boolean firstReformat) {
        mFirstReformat = firstReformat;
    }

    List getRemoveOnRebalancing() {
        return mRemoveOnRebalancing;
    }

    int getColumnIdx() {
        return mColumnIdx;
    }

    /**
     * The column index is stored even when no inset state is set yet.
     */
    void setColumnIdx(int currentColumnIdx) {
        mColumnIdx = currentColumnIdx;
        // An inset state set later through setColumnIndents does not receive the current index
        // until setColumnIdx is called again.
        if(mColumnIndents != null) {
            mColumnIndents.setColumnIdx(currentColumnIdx);
        }
    }

    public void setLastParagraphBoxStart(CommandBox boxStart) {
        mLastParagraphBoxStart = boxStart;
    }

    public CommandBox getLastParagraphBoxStart() {
        return mLastParagraphBoxStart;
    }

    public void setColumnIndents(ColumnInsetState columnIndents) {
        mColumnIndents = columnIndents;
    }

    public ColumnInsetState getColumnIndents() {
        return mColumnIndents;
    }

    public RebalancingData getRebalancingData() {
        return mRebalancingData;
    }

    /**
     * This replaces the instance created in the constructor; passing null leaves
     * getRebalancingData returning null.
     */
    public void setRebalancingData(RebalancingData rebalancingData) {
        mRebalancingData = rebalancingData;
    }

    public int getSectionPrevLineDescent() {
        return mSectionPrevLineDescent;
    }

    public void setSectionPrevLineDescent(int value) {
        mSectionPrevLineDescent = value;
    }

    public Integer getPageNumberStart() {
        return mPageNumberStart;
    }

    public void setPageNumberStart(Integer pageNumberStart) {
        mPageNumberStart = pageNumberStart;
    }

    public boolean isPageNumberStartReset() {
        return mPageNumberStartReset;
    }

    public void setPageNumberStartReset(boolean pageNumberStartReset) {
        mPageNumberStartReset = pageNumberStartReset;
    }

    public HeightCounter getBackupHeightCounter() {
        return mBackupHeightCounter;
    }

    public void setBackupHeightCounter(HeightCounter backupHeightCounter) {
        this.mBackupHeightCounter = backupHeightCounter;
    }

    public Integer getFootnoteNumberStart() {
        return mFootnoteNumberStart;
    }

    public void setFootnoteNumberStart(Integer footnoteNumberStart) {
        this.mFootnoteNumberStart = footnoteNumberStart;
    }

}
