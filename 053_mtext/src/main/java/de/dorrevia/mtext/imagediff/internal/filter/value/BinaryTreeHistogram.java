/*
 * Counts integer values in [0, 2^numBits) in a complete binary tree stored heap-style in an array,
 * with the children of node k at 2k+1 and 2k+2. Each node stores only how many values fell into
 * its left subtree. Right counts are derived from the parent's count, starting from mTotalCount at
 * the root. insert, remove and getPercentile each walk a single root-to-leaf path of numBits
 * steps.
 */
package de.dorrevia.mtext.imagediff.internal.filter.value;

import java.util.Arrays;

/**
 * Binary tree of bins counting elements up.
 * Supports efficient percentile evaluation for a given density function.
 */
class BinaryTreeHistogram {

  private static final int MAX_NUM_BITS = 16;
  /**
   * Values are aligned so their highest bit sits at bit 15; numBits therefore must not exceed
   * MAX_NUM_BITS.
   */
  private static final int MASK = 0x8000;

  private final int mNumBits;
  private final int[] mCountTree;

  private int mTotalCount = 0;

  public BinaryTreeHistogram(int numBits) {
    mNumBits = numBits;
    // Holds 2^numBits - 1 internal nodes; leaf counts are not stored because they follow from
    // their parents.
    mCountTree = new int[(1 << numBits) - 1];
  }

  public void insert(int value) {
    modify(value, 1);
  }

  public void remove(int value) {
    modify(value, -1);
  }

  private void modify(int value, int deltaCount) {

    // E.g. with 8 bits, value 5 (00000101) becomes 0x0500, so its highest of the eight bits is
    // tested first.
    value <<= MAX_NUM_BITS - mNumBits;

    int treeIndex = 0;
    for (int i = 0; i < mNumBits; i++) {
      // Only left turns are counted; a right turn leaves the node unchanged.
      if ((value & MASK) == 0) {
        mCountTree[treeIndex] += deltaCount;
        treeIndex = (treeIndex << 1) + 1;
      } else {
        treeIndex = (treeIndex << 1) + 2;
      }
      value <<= 1;
    }

    mTotalCount += deltaCount;
  }

  public void clear() {
    Arrays.fill(mCountTree, 0);
    mTotalCount = 0;
  }

  public int getPercentile(double percentile) {

    // Zero-based rank in sorted order, e.g. percentile 0.5 of 5 values gives round(2.0) = 2, the
    // median; 0 selects the minimum and 1 the maximum.
    int percentileCount = (int) Math.round(percentile * (mTotalCount - 1));
    int value = 0;

    int treeIndex = 0;
    for (int i = 0; i < mNumBits; i++) {
      // If more than rank values lie to the left, the answer is there; otherwise skip them, reduce
      // the rank and emit a 1 bit.
      if (mCountTree[treeIndex] > percentileCount) {
        value <<= 1;
        treeIndex = (treeIndex << 1) + 1;
      } else {
        percentileCount -= mCountTree[treeIndex];
        value = (value << 1) + 1;
        treeIndex = (treeIndex << 1) + 2;
      }
    }

    return value;
  }

  @Override
  public String toString() {

    StringBuilder stringBuilder = new StringBuilder();

    int[] parentCounts = new int[]{mTotalCount};

    int leafNumDigits = Integer.toString(mTotalCount).length();
    // Width of each half at depth 0, halved at every depth so that the leaves get leafNumDigits;
    // e.g. 2 digits and 8 bits give 3*128-1 = 383 at the root and 383>>7 = 2 at the leaves.
    int numDigits = ((leafNumDigits + 1) << (mNumBits - 1)) - 1;

    for (int depth = 0; depth < mNumBits; depth++) {

      int offset = (1 << depth) - 1;
      int length = 1 << depth;

      int[] thisDepthCounts = new int[length << 1];

      for (int i = 0; i < length; i++) {

        int parentCount = parentCounts[i];

        int leftCount = mCountTree[i + offset];
        int rightCount = parentCount - mCountTree[i + offset];

        thisDepthCounts[i << 1] = leftCount;
        thisDepthCounts[(i << 1) + 1] = rightCount;

        appendPaddded(stringBuilder, leftCount, numDigits);
        stringBuilder.append(':');
        appendPaddded(stringBuilder, rightCount, numDigits);
        stringBuilder.append('|');
      }

      stringBuilder.append('\n');

      parentCounts = thisDepthCounts;
      numDigits >>= 1;
    }

    // Each leaf pair prints as digits, ':', digits, '|', so four values span 4 * (leafNumDigits +
    // 1) chars and the labels line up under every fourth leaf.
    int cellWidth = (leafNumDigits + 1) << 2;
    for (int value = 0; value < (1 << mNumBits); value += 4) {
      String valueStr = "(" + Integer.toString(value) + ")";
      stringBuilder.append(valueStr);
      int padRight = cellWidth - valueStr.length();
      for (int i = 0; i < padRight; i++)
        stringBuilder.append(' ');
    }

    return stringBuilder.toString();
  }

  private void appendPaddded(StringBuilder stringBuilder, int number, int numDigits) {

    String numberStr = Integer.toString(number);
    int padWidth = numDigits - numberStr.length();

    // Odd padding puts the extra space on the left; a number wider than numDigits gets no padding.
    int padRight = padWidth / 2;
    int padLeft = padWidth - padRight;

    for (int i = 0; i < padLeft; i++)
      stringBuilder.append(' ');
    stringBuilder.append(numberStr);
    for (int i = 0; i < padRight; i++)
      stringBuilder.append(' ');
  }
}
