/*
 * Computes running list numbers per bullet type and nesting level (1 to 6) while paragraphs are
 * processed in order. increaseNumbering uses the previous level and type to decide which counters
 * to zero, bumps the current one, and caches a copy of that type's counters per paragraph. Asking
 * again for a paragraph already numbered therefore restores its values instead of counting twice.
 * setNumbering forces a start value, and resetNumbering() wipes all state for a fresh pass.
 */
package de.dorrevia.mtext.editor.model;

import java.util.HashMap;

public class NumberingState {

    /**
     * Raw map from Paragraph to an int[6] snapshot of its bullet type's counters, taken when it
     * was first numbered.
     */
    private HashMap mBulletParagraphs = new HashMap();

    /**
     * Level of the last numbered or reset entry, -1 before any; it drives the resets for
     * non-multilevel lists.
     */
    private int mPrevNumberingLevel = -1;

    private int mPrevNumberingLevelMulti = -1;

    private BulletType[] mPrevNumberingType = new BulletType[6];

    /**
     * Counters indexed by bullet type ident (0 to 6) and by level minus one.
     */
    private int[][] mNumberingValue = new int[7][6];

    public int getNumbering(final BulletType bulletType, final int numberingLevel) {
        return this.mNumberingValue[bulletType.getIdent()][numberingLevel - 1];
    }

    public int increaseNumbering(
            final Paragraph paragraph,
            final BulletType bulletTypeComputed,
            final int numberingLevel) {

        // Example: items at level 1, then a first item at level 2. Level 2 is deeper, so it is
        // zeroed and then becomes 1. Returning to level 1 with the same type continues its old
        // count.
        if (!BulletType.MULTILEVEL.equals(bulletTypeComputed)) {
            // Reset the levels between the previous and the current level.
            for (int i = Math.max(this.mPrevNumberingLevel + 1, 1); i < numberingLevel; i++) {
                final BulletType prevType = this.mPrevNumberingType[i - 1];
                if (prevType != null) {
                    this.resetNumbering(prevType, i);
                }
            }

            if (numberingLevel > this.mPrevNumberingLevel
                    || !bulletTypeComputed.equals(this.mPrevNumberingType[numberingLevel - 1])) {

                // Reset the current level if it is deeper than the previous one or if its
                // type differs from the previous type on this level
                this.resetNumbering(bulletTypeComputed, numberingLevel);
            }
        }
        else {
            if (numberingLevel > this.mPrevNumberingLevelMulti) {
                this.resetNumbering(bulletTypeComputed, numberingLevel);
            }
            this.mPrevNumberingLevelMulti = numberingLevel;
        }
        this.mPrevNumberingLevel = numberingLevel;
        this.mPrevNumberingType[numberingLevel - 1] = bulletTypeComputed;

        final int iBulletType = bulletTypeComputed.getIdent();

        // For a paragraph already seen, the whole row is restored from its snapshot and its cached
        // value is returned without incrementing.
        if (this.mBulletParagraphs.containsKey(paragraph)) {
            final int[] currentValues = (int[]) this.mBulletParagraphs.get(paragraph);
            this.mNumberingValue[iBulletType] = currentValues.clone();
        }
        else {
            this.mNumberingValue[iBulletType][numberingLevel - 1] += 1;
            // The snapshot is taken before the multilevel fill below, so it holds the counts
            // exactly as they were right after the increment.
            this.mBulletParagraphs.put(paragraph, this.mNumberingValue[iBulletType].clone());
            if (BulletType.MULTILEVEL.equals(bulletTypeComputed)) {
                // For multilevel lists, parent levels still at 0 become 1, so a first item at
                // level 3 leaves levels 1 to 3 at 1. Levels from numberingLevel+1 up to 5 are then
                // zeroed.
                int j = 0;
                while (j < numberingLevel - 1) {
                    if (this.mNumberingValue[iBulletType][j] == 0) {
                        this.mNumberingValue[iBulletType][j] = 1;
                    }
                    j++;
                }
                j = numberingLevel + 1;
                while (j <
                        6) {
                    this.resetNumbering(bulletTypeComputed, j);
                    j++;
                }
            }
        }
        return this.mNumberingValue[iBulletType][numberingLevel - 1];
    }

    /**
     * Zeroes one counter and records it as the latest level and type, so the next
     * increaseNumbering at that level starts from 1.
     */
    public void resetNumbering(final BulletType bulletType, final int numberingLevel) {
        this.mPrevNumberingLevel = numberingLevel;
        if (BulletType.MULTILEVEL.equals(bulletType)) {
            this.mPrevNumberingLevelMulti = numberingLevel;
        }
        this.mPrevNumberingType[numberingLevel - 1] = bulletType;
        this.mNumberingValue[bulletType.getIdent()][numberingLevel - 1] = 0;
    }

    public void resetNumbering() {
        this.mPrevNumberingLevel = -1;
        this.mPrevNumberingLevelMulti = -1;
        this.mPrevNumberingType = new BulletType[6];
        this.mNumberingValue = new int[7][6];
        this.mBulletParagraphs = new HashMap();
    }

    public void setNumbering(final BulletType bulletType, final int numberingLevel, final int numbering) {
        this.mPrevNumberingLevel = numberingLevel;
        this.mPrevNumberingType[numberingLevel - 1] = bulletType;
        final int iBulletType = bulletType.getIdent();
        this.mNumberingValue[iBulletType][numberingLevel - 1] = numbering;
        this.mPrevNumberingType[numberingLevel - 1] = bulletType;
        if (BulletType.MULTILEVEL.equals(bulletType)) {
            for (int j = 0; j < numberingLevel - 1; j++) {
                if (this.mNumberingValue[iBulletType][j] == 0) {
                    this.mNumberingValue[iBulletType][j] = 1;
                }
            }
            for (int j = numberingLevel + 1; j < 6; j++) {
                this.resetNumbering(bulletType, j);
            }
            this.mPrevNumberingLevelMulti = numberingLevel;
        }
    }

}
