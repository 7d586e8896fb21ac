/*
 * Tracks running bullet numbers during a pass over paragraphs: a counter grid by bullet type ident
 * and level, the last level and type seen, and a snapshot per paragraph. Numbering the same
 * paragraph again returns its stored value without advancing. Levels are 1-based; idents above 6
 * or levels outside 1 to 6 fall outside the arrays.
 */
package de.dorrevia.mtext.editor.model;

import java.util.HashMap;

public class NumberingState {

    /**
     * Raw map from paragraph to a copy of its type's counter row, taken when that paragraph was
     * first numbered.
     */
    private HashMap mBulletParagraphs;

    private int mPrevNumberingLevel = -1;
    private int mPrevNumberingLevelMulti = -1;
    private BulletType[] mPrevNumberingType = new BulletType[6];

    /**
     * Rows by BulletType ident (0 to 6), columns by level minus 1.
     */
    private int[][] mNumberingValue = new int[7][6];

    public NumberingState() {
        mBulletParagraphs = new HashMap();
    }

    public int getNumbering(BulletType type, int level) {
        return mNumberingValue[type.getIdent()][level - 1];
    }

    /**
     * For non-multilevel types, levels skipped between the previous level and this one are reset
     * for the type last used there. This level restarts when it is deeper than before or its type
     * changed. Multilevel restarts only when going deeper than the last multilevel level. Example:
     * level 1, level 1, level 2 gives 1, 2, then 1.
     */
    public int increaseNumbering(Paragraph aParInstance, BulletType type, int level) {

        int i;

        if (BulletType.MULTILEVEL.equals(type)) {
            if (level > mPrevNumberingLevelMulti) {
                resetNumbering(type, level);
            }
            mPrevNumberingLevelMulti = level;
        } else {
            for (i = Math.max(mPrevNumberingLevel + 1, 1); i < level; i++) {
                BulletType prevType = mPrevNumberingType[i - 1];
                if (prevType != null) {
                    resetNumbering(prevType, i);
                }
            }

            if (level > mPrevNumberingLevel || !type.equals(mPrevNumberingType[level - 1])) {
                resetNumbering(type, level);
            }
        }

        mPrevNumberingLevel = level;
        mPrevNumberingType[level - 1] = type;

        int ident = type.getIdent();

        // A paragraph seen before restores its whole stored row and returns its stored value, so
        // numbering it again does not advance the count.
        if (mBulletParagraphs.containsKey(aParInstance)) {
            int[] currentValues = (int[]) mBulletParagraphs.get(aParInstance);
            mNumberingValue[ident] = currentValues.clone();
            return mNumberingValue[ident][level - 1];
        }

        // The snapshot is taken right after the increment and before the multilevel fill-in below,
        // so the stored row may still hold zeros at outer levels.
        mNumberingValue[ident][level - 1]++;
        mBulletParagraphs.put(aParInstance, mNumberingValue[ident].clone());
        if (BulletType.MULTILEVEL.equals(type)) {
            // Multilevel: outer levels still at 0 become 1, so a deeper first item reads as 1 at
            // each outer level; levels level+1 to 5 are then cleared through resetNumbering.
            for (i = 0; i < level - 1; i++) {
                if (mNumberingValue[ident][i] == 0) {
                    mNumberingValue[ident][i] = 1;
                }
            }
            for (i = level + 1; i < 6; i++) {
                resetNumbering(type, i);
            }
        }

        return mNumberingValue[ident][level - 1];
    }

    /**
     * Zeroes one counter and records it as the latest level and type, which shapes the comparisons
     * in the next increaseNumbering.
     */
    public void resetNumbering(BulletType type, int level) {
        int ident = type.getIdent();
        mPrevNumberingLevel = level;
        if (BulletType.MULTILEVEL.equals(type)) {
            mPrevNumberingLevelMulti = level;
        }
        mPrevNumberingType[level - 1] = type;
        mNumberingValue[ident][level - 1] = 0;
    }

    /**
     * Full reset for a new pass, dropping every paragraph snapshot as well.
     */
    public void resetNumbering() {
        mPrevNumberingLevel = -1;
        mPrevNumberingLevelMulti = -1;
        mPrevNumberingType = new BulletType[6];
        mNumberingValue = new int[7][6];
        mBulletParagraphs = new HashMap();
    }

    /**
     * Forces a counter so the next unseen paragraph at the same level and type gets value+1.
     * Multilevel also fills outer zeros with 1 and clears deeper levels, as in increaseNumbering.
     */
    public void setNumbering(BulletType type, int level, int value) {
        int i;
        mPrevNumberingLevel = level;
        mPrevNumberingType[level - 1] = type;
        int ident = type.getIdent();
        mNumberingValue[ident][level - 1] = value;

        mPrevNumberingType[level - 1] = type;

        if (BulletType.MULTILEVEL.equals(type)) {
            for (i = 0; i < level - 1; i++) {
                if (mNumberingValue[ident][i] == 0) {
                    mNumberingValue[ident][i] = 1;
                }
            }
            for (i = level + 1; i < 6; i++) {
                resetNumbering(type, i);
            }
            mPrevNumberingLevelMulti = level;
        }
    }
}
