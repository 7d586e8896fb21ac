/*
 * Collects the indents, section geometry, insets and tab stops of a paragraph, and can merge
 * several paragraphs when they are multi-selected. Each geometric setting is a Value that keeps
 * the first position set on it and flags itself indeterminate when a later set differs. Feeding
 * several paragraphs through the setters therefore shows which settings disagree. Tab stops are
 * TabValue entries held in position order, with mTabSet recording whether any were supplied, and
 * clear resets the collected state before a new round.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Paragraph indents and default tabsize of a paragraph.
 */
public class ParagraphIndents {

    /**
     * A single collected setting: mIsSet marks that a position arrived, and mIndeterminate marks
     * that a later one differed.
     */
    public static class Value {
        boolean mIsSet = false;
        int mPosition;
        boolean mIndeterminate;
        
        public int getPosition() {
            return mPosition;
        }
        
        /**
         * Calling with 100 then 200 leaves mPosition at 100 with mIndeterminate true, while
         * repeating 100 leaves it determinate; only the first call stores a position.
         */
        private void internalSetPosition(int value) {
            if (mIsSet && mPosition != value) {
                mIndeterminate = true;
            }
            
            if (!mIsSet) {
                mPosition = value;
                mIsSet = true;
            }
        }
        
        /**
         * Resets both flags but leaves mPosition unchanged, so getPosition still returns the old
         * value until the next set.
         */
        public void clear() {
            mIndeterminate = false;
            mIsSet = false;
        }

        public boolean isSet() {
            return mIsSet;
        }
        
        public boolean isIndeterminate() {
            return mIndeterminate;
        }

        /**
         * Appends "(position,indeterminate,isSet)", e.g. "(100,true,true)".
         */
        void getValueText(StringBuffer text) {
            text.append('(');
            text.append(mPosition);
            text.append(',');
            text.append(mIndeterminate);
            text.append(',');
            text.append(mIsSet);
            text.append(')');
        }
    }
    
    /**
     * One tab stop with position, type, underline and its own indeterminate flag, which callers
     * set explicitly rather than having it derived.
     */
    public static class TabValue implements Comparable {
        private TabStop.Type mType;
        private UnderlineStyle mUnderline;
        private int mPosition;
        private boolean mIndeterminate;
        
        public TabValue(int position, TabStop.Type type) {
            this(position, type, UnderlineStyle.DEFAULT);
        }

        public TabValue(int position, TabStop.Type type, UnderlineStyle underline) {
            mIndeterminate = false;
            mPosition = position;
            mType = type;
            mUnderline = underline;
        }

        public void setIndeterminate(boolean value) {
            mIndeterminate = value;
        }
        
        public boolean isIndeterminate() {
            return mIndeterminate;
        }
        
        public int getPosition() {
            return mPosition;
        }

        public UnderlineStyle getUnderline() {
            return mUnderline;
        }
        
        public void setUnderline(UnderlineStyle underline) {
            this.mUnderline = underline;
        }
        
        @Override
        public String toString() {
            StringBuffer result = new StringBuffer();
            result.append('<');
            result.append(mType.getName());
            result.append(',');
            result.append(mPosition);
            result.append('>');
            return result.toString();
        }
        
        public TabStop.Type getType() {
            return mType;
        }
        
        /**
         * Orders by position, then by type id, so two stops at the same position sort by type;
         * underline and the indeterminate flag take no part. A non-TabValue argument fails the
         * cast with ClassCastException.
         */
        public int compareTo(Object o) {
            TabValue other = (TabValue)o;
            if (mPosition < other.mPosition) {
                return -1;
            }
            else if (mPosition > other.mPosition) {
                return 1;
            }
            
            // positions are equal: compare types
            if (mType.getId() < other.mType.getId()) {
                return -1;
            }
            else if (mType.getId() > other.mType.getId()) {
                return 1;
            }
            return 0;
        }

        /**
         * Hash and equality use position and type only, so indexOf finds a stop whatever its
         * underline or indeterminate flag.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + mPosition;
            result = prime * result + ((mType == null) ? 0 : mType.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            TabValue other = (TabValue) obj;
            if (mPosition != other.mPosition) {
                return false;
            }
            if (mType == null) {
                if (other.mType != null) {
                    return false;
                }
            } else if (!mType.equals(other.mType)) {
                return false;
            }
            return true;
        }
    }
    
    /**
     * Pair of flags, set and read separately, for whether the section left margin and the section
     * width are used.
     */
    static class SectionValuesUsed {
        private boolean mSectionLeftMarginUsed;
        private boolean mSectionWidthUsed;
        void setSectionWidthUsed(boolean value) {
            mSectionWidthUsed = value;
        }
        
        boolean isSectionLeftMarginUsed() {
            return mSectionLeftMarginUsed;
        }
        
        void setSectionLeftMarginUsed(boolean sectionLeftMarginUsed) {
            mSectionLeftMarginUsed = sectionLeftMarginUsed;
        }
        
        boolean isSectionWidthUsed() {
            return mSectionWidthUsed;
        }
    }

    /**
     * Each Value starts unset, and its getPosition returns 0 until a setter runs.
     */
    private Value mPagePosLeft = new Value();
    private Value mSectionLeft = new Value();
    private Value mSectionWidth = new Value();
    private Value mLeft = new Value();
    private Value mFirst = new Value();
    private Value mRight = new Value();
    private Value mDefaultTabStop = new Value();
    /**
     * Insets are plain ints overwritten on each set, without the first-wins rule of the Value
     * fields.
     */
    private int mLeftInset;
    private int mRightInset;
    private boolean mValidate = true;
    private int mColumn;
    private final ArrayList mTabs = new ArrayList();
    // really contains tabs? don't base on empty mTabs array
    // because by def. there are default tabs but when the paragraph
    // does not contain tabs, the default should be kept as it is
    private boolean mTabSet;
    // do the indents of this paragraph differ in multiselect?
    private boolean mDifferentInMultiselect=false;
    private boolean mInsideTable;
    
    public Value getSectionLeftValue() {
        return mSectionLeft;
    }
    
    public int getSectionLeft() {
        return mSectionLeft.getPosition();
    }

    /**
     * Like the other Value setters, this stores only the first position; later differing values
     * just flag the setting as indeterminate.
     */
    public void setSectionLeft(int value) {
        mSectionLeft.internalSetPosition(value);
    }

    public void setPagePosLeft(int value) {
        mPagePosLeft.internalSetPosition(value);
    }
    
    public int getPagePosLeft() {
        return mPagePosLeft.getPosition();
    }

    public Value getSectionWidthValue() {
        return mSectionWidth;
    }
    
    public int getSectionWidth() {
        return mSectionWidth.getPosition();
    }
    
    public void setSectionWidth(int value) {
        mSectionWidth.internalSetPosition(value);
    }

    public Value getLeftValue() {
        return mLeft;
    }
    
    public int getLeft() {
        return mLeft.getPosition();
    }

    public void setLeft(int value) {
        mLeft.internalSetPosition(value);
    }

    public Value getFirstValue() {
        return mFirst;
    }
    
    public int getFirst() {
        return mFirst.getPosition();
    }
    
    public void setFirst(int value) {
        mFirst.internalSetPosition(value);
    }

    public Value getRightValue() {
        return mRight;
    }
    
    public int getRight() {
        return mRight.getPosition();
    }

    public void setRight(int value) {
        mRight.internalSetPosition(value);
    }
    
    public int getTabCount() {
        return mTabs.size();
    }
    
    /**
     * The index refers to sorted position order, not to the order of addTabulator calls.
     */
    public TabValue getTabulatorAt(int index) {
        return (TabValue)mTabs.get(index);
    }
    
    public int indexOf(TabValue value) {
        return mTabs.indexOf(value);
    }
    
	/**
	 * Marks tabs as present and re-sorts on each add, so stops stay ordered by compareTo; adding
	 * an equal stop twice keeps both.
	 */
	public void addTabulator(TabValue val) {
		mTabSet = true;
		mTabs.add(val);
		Collections.sort(mTabs);
	}
	
	/**
	 * Empties the list and clears mTabSet, returning to the state where no tabs have been
	 * supplied.
	 */
	public void clearTabs() {
        mTabs.clear();
        mTabSet = false;
	}

    /**
     * Prepares for a new collection round by resetting the six geometric Values, the table flag,
     * the insets and the tabs; the default tab stop, column, validate and multiselect flags keep
     * their values.
     */
    void clear() {
        mLeft.clear();
        mRight.clear();
        mFirst.clear();
        mSectionLeft.clear();
        mSectionWidth.clear();
        mPagePosLeft.clear();
        mInsideTable = false;
        mLeftInset = 0;
        mRightInset = 0;
        clearTabs();
    }
    
    /**
     * Debug text of the form "SL:(..), W:(..), L:(..), R:(..), F:(..), T:[..]"; page position and
     * default tab stop are not included.
     */
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("SL:");
        mSectionLeft.getValueText(result);
        result.append(", W:");
        mSectionWidth.getValueText(result);
        result.append(", L:");
        mLeft.getValueText(result);
        result.append(", R:");
        mRight.getValueText(result);
        result.append(", F:");
        mFirst.getValueText(result);
        result.append(", T:");
        result.append(mTabs.toString());
        return result.toString();
    }

    public int getLeftInset() {
        return mLeftInset;
    }
    
    public void setLeftInset(int leftInset) {
        mLeftInset = leftInset;
    }
    
    public int getColumn() {
        return mColumn;
    }

    public void setColumn(int column) {
        this.mColumn = column;
    }

    public boolean isDifferentInMultiselect() {
        return mDifferentInMultiselect;
    }

    public void setDifferentInMultiselect(boolean differentInMultiselect) {
        this.mDifferentInMultiselect = differentInMultiselect;
    }

    public boolean isTabSet() {
        return mTabSet;
    }
    
    /**
     * Lets a caller mark tabs as present or absent independently of the list contents.
     */
    public void setTabSet(boolean tabSet) {
        this.mTabSet = tabSet;
    }

    public boolean isValidate() {
        return mValidate;
    }
    
    public void setValidate(boolean validate) {
        this.mValidate = validate;
    }

    public boolean isInsideTable() {
        return mInsideTable;
    }
    
    public void setInsideTable(boolean insideTable) {
        this.mInsideTable = insideTable;
    }

    public int getRightInset() {
        return mRightInset;
    }

    void setRightInset(int rightInset) {
        mRightInset = rightInset;
    }

    public Value getDefaultTabStopValue() {
        return mDefaultTabStop;
    }
    
    public int getDefaultTabStop() {
        return mDefaultTabStop.getPosition();
    }

    /**
     * Follows the same first-wins rule, so differing default tab stops across several paragraphs
     * mark the value indeterminate.
     */
    public void setDefaultTabStop(int position) {
        mDefaultTabStop.internalSetPosition(position);
    }
}
