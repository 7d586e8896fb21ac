/*
 * Describes per-line left and right indents of a paragraph in up to three consecutive line ranges:
 * the first mIndent1Count lines use the caller's default, the next mIndent2Count lines use the
 * second indent pair, and all later lines use the third. Each setter fills a range's count
 * together with its indents, and the getters resolve a line index into the value that applies.
 * Equality, hashing and toString cover all six fields.
 */
package de.dorrevia.mtext.editor.model;

/**
 * A class encapsulating the extra indentation properties for 
 * the flow shapes for the different intervals in the flow shape
 */
class ParagraphExtraIndents implements Cloneable {
    /**
     * Length of the first range; zero disables the extra indents entirely, so every line gets the
     * default.
     */
    private int mIndent1Count;
    private int mLeftIndent2 = -1;
    private int mRightIndent2;
    private int mIndent2Count;
    private int mLeftIndent3;
    private int mRightIndent3;

    /**
     * A field-by-field copy is enough since all state is primitive ints; the catch branch rebuilds
     * the same values through the setters.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            ParagraphExtraIndents res = new ParagraphExtraIndents();
            res.setIndents2(mIndent1Count, mLeftIndent2, mRightIndent2);
            res.setIndents3(mIndent2Count, mLeftIndent3, mRightIndent3);
            return res;
        }
    }
    
    void setIndents2(int indent1Count, int leftIndent2, int rightIndent2) {
        this.mIndent1Count = indent1Count;
        this.mLeftIndent2 = leftIndent2;
        this.mRightIndent2 = rightIndent2;
    }

    void setIndents3(int indent2Count,int leftIndent3,int rightIndent3) {
        this.mIndent2Count = indent2Count;
        this.mLeftIndent3 = leftIndent3;
        this.mRightIndent3 = rightIndent3;
    }
    
    int getLeftIndent(int line, int defaultValue) {
        if (mIndent1Count == 0) {
            return defaultValue;
        }
        if (line < mIndent1Count) {
            return defaultValue;
        }
        if (mIndent2Count == 0) {
            return mLeftIndent2;
        }
        if (line < mIndent1Count + mIndent2Count) {
            return mLeftIndent2;
        }
        return mLeftIndent3;
    }
    
    /**
     * Same range resolution as getLeftIndent, applied to the right indent of each pair.
     */
    int getRightIndent(int line, int defaultValue) {
        if (mIndent1Count == 0) {
            return defaultValue;
        }
        if (line < mIndent1Count) {
            return defaultValue;
        }
        if (mIndent2Count == 0) {
            return mRightIndent2;
        }
        if (line < mIndent1Count + mIndent2Count) {
            return mRightIndent2;
        }
        return mRightIndent3;
    }
    
    int getIndent1Count() {
        return mIndent1Count;
    }

    int getLeftIndent2() {
        return mLeftIndent2;
    }

    int getRightIndent2() {
        return mRightIndent2;
    }

    int getIndent2Count() {
        return mIndent2Count;
    }

    int getLeftIndent3() {
        return mLeftIndent3;
    }

    int getRightIndent3() {
        return mRightIndent3;
    }

    /**
     * Zeroing both counts makes the getters return the default for every line, whatever the -1
     * indent values.
     */
    void clear() {
        mRightIndent3 = -1;
        mLeftIndent3 = -1;
        mRightIndent2 = -1;
        mLeftIndent2 = -1;
        mIndent2Count = 0;
        mIndent1Count = 0;
    }
    
    /**
     * Produces "(count1,left2,right2),(count2,left3,right3)", e.g. "(2,10,20),(0,-1,-1)".
     */
    @Override
    public String toString() {
        StringBuffer res = new StringBuffer();
        res.append('(');
        res.append(mIndent1Count);
        res.append(',');
        res.append(mLeftIndent2);
        res.append(',');
        res.append(mRightIndent2);
        res.append(')');
        
        res.append(',');
        
        res.append('(');
        res.append(mIndent2Count);
        res.append(',');
        res.append(mLeftIndent3);
        res.append(',');
        res.append(mRightIndent3);
        res.append(')');
        
        return res.toString();
    }

    /**
     * Mixes the same six fields that equals compares, so equal objects always hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mIndent1Count;
        result = prime * result + mIndent2Count;
        result = prime * result + mLeftIndent2;
        result = prime * result + mLeftIndent3;
        result = prime * result + mRightIndent2;
        result = prime * result + mRightIndent3;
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
        ParagraphExtraIndents other = (ParagraphExtraIndents) obj;
        if (mIndent1Count != other.mIndent1Count) {
            return false;
        }
        if (mIndent2Count != other.mIndent2Count) {
            return false;
        }
        if (mLeftIndent2 != other.mLeftIndent2) {
            return false;
        }
        if (mLeftIndent3 != other.mLeftIndent3) {
            return false;
        }
        if (mRightIndent2 != other.mRightIndent2) {
            return false;
        }
        if (mRightIndent3 != other.mRightIndent3) {
            return false;
        }
        return true;
    }
}
