/*
 * Records where something sits in an element tree as the list of child indexes from the top
 * element down, plus a text offset, an inclusive flag and an optional span item id. Positions are
 * built by climbing parent links from an element, and turned back into elements by walking child
 * indexes down from the topmost ancestor, or from a given element when resolving directly. The
 * package-private mutators change a position in place (descend, ascend, move to a sibling), while
 * the public helpers return new positions. Equality, hashing and ordering look only at the indexes
 * and offset.
 */
package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A TreePosition represents a position within the DOM tree instance.
 * A position consists of:
 * <ul>
 * <li>
 * a number of child element indexes - the first position index identify the child index
 * of the tree root, the next the index of the children of the previous position and so on
 * </li>
 * <li>
 * an offset which marks the position of the modification (insertion, deletion, ...) relative
 * to the text in the current position
 * </li>
 * </ul>
 */
public class TreePosition implements Comparable<TreePosition> {
  /**
   * Used by getIdentifiablePosition after each level's child index and between a class name and
   * its element id.
   */
  public static final String ELEMENT_SEPARATOR_POSITION_ID = "@";
  public static final String ELEMENT_ID_PART_SEPARATOR = ".";

  /**
   * The identifier for the elements position on a certain level
   * content.
   */
  public static final String ID_POSITION_POSTFIX = "@";

  /* ---- data members ---- */
  private int mLength;

  /**
   * Only the first mLength entries count; parent() and cut() lower mLength without shrinking the
   * array, and firstChild() grows it one slot at a time.
   */
  private int []mPositions;
  private int mOffset;
  private boolean mInclusive;

  /**
   * Carried by the copy constructor but ignored by equals, hashCode and compareTo.
   */
  private Integer mSpanItemId;

  public static class ElementPositionComparator implements Comparator<Element> {
    public int compare(Element e1, Element e2) {
      // A fresh position is built for both elements on every comparison, each climbing to its tree
      // top, and the offset is ignored.
      TreePosition p1 = new TreePosition(e1);
      TreePosition p2 = new TreePosition(e2);
      return p1.compareTo(p2, true);
    }
  }


  /**
   * Has a null index array and length zero; copying it gives an empty array, and
   * getClosestCommonParent handles its null array.
   */
  public static final TreePosition EMPTY = new TreePosition();

  /* ---- constructors ---- */
  private TreePosition() {
    mPositions = null;
    mOffset = 0;
    mLength = 0;
    mInclusive = true;
  }

  private TreePosition(int length) {
    mLength = length;
    mPositions = new int[mLength];
    mOffset = 0;
    mInclusive = true;
  }

  public TreePosition(TreePosition copyOf) {
    mOffset = copyOf.mOffset;
    mLength = copyOf.mLength;
    mInclusive = copyOf.mInclusive;

    // position index CAN be changed !
    mPositions = new int[mLength];
    // The length check keeps arraycopy from reading a null source array, as EMPTY has.
    if (mLength > 0) {
      System.arraycopy(copyOf.mPositions, 0, mPositions, 0, mLength);
    }

    mSpanItemId = copyOf.mSpanItemId;
  }

  public TreePosition(TreePosition position, int child) {
    this(position);
    addChild(child);
  }

  public TreePosition(TreePosition position, int offset, boolean inclusive) {
    this(position);
    mOffset = offset;
    mInclusive = inclusive;
  }

  public TreePosition(Element e) {
    this(e, 0);
  }

  public TreePosition(Element e, int offset) {
    this(e, offset, true);
  }

  public TreePosition(Element e, int offset, boolean inclusive) {
    this(e, offset, inclusive, null);
  }

  public TreePosition(int []positions, int offset, boolean inclusive) {
    // The caller's array is kept, not copied, so later changes through either reference are
    // shared; the span item id stays null.
    mPositions = positions;
    mLength = positions == null ? 0 : positions.length;
    mOffset = offset;
    mInclusive = inclusive;
  }

  private TreePosition(Element e, int offset, boolean inclusive, Element rootElement) {
    int cnt = 0;
    Element parent;
    // Counts ancestors, stopping after counting rootElement if one is given and met; without it
    // the count goes up to the tree's top element.
    for (parent = e.getParent(); parent != null; parent = parent.getParent()) {
      cnt++;
      if( rootElement != null && rootElement == parent ) {
        break;
      }
    }

    // create position vector
    mPositions = new int[cnt];
    mLength = cnt;
    parent = e.getParent();
    Element child = e;
    // Fills the array from the deepest level upward, e.g. an element that is child 2 of P, where P
    // is child 0 of the top element, gives [0,2].
    while (cnt > 0) {
      cnt--;
      mPositions[cnt] = parent.getChildElementIndex(child);
      child = parent;
      parent = parent.getParent();
    }
    mOffset = offset;
    mInclusive = inclusive;
  }

  /**
   * Resolve is the oppsite operation to creating TreePosition object from an element.
   * Using the <code>resolve</code> method the handling element can be retrieved from its
   * position (using the root element of the DOM tree).
   */
  public Element resolve(Element element) {
    return resolveElement(element, mLength, false);
  }

  public Element resolve(Element element, boolean ignoreMissing) {
    return resolveElement(element, mLength, ignoreMissing);
  }

  public Element resolveParent(Element element) {
    if (mLength < 1) {
      return null;
    }
    return resolveElement(element, mLength - 1, false);
  }

  private Element resolveElement(Element dom, int positionIndexCount,
          boolean ignoreMissing) {
    return resolveElement(dom, positionIndexCount, ignoreMissing, false);
  }

  private Element resolveElement(Element dom, int positionIndexCount,
          boolean ignoreMissing, boolean directRootElementSet) {
    Element element = dom;
    if (!directRootElementSet) {
      // Climbs to the topmost ancestor, so any element of the same tree can be passed in.
      for (Element parent = element.getParent(); parent != null; parent = parent.getParent()) {
        element = parent;
      }
    }
    for (int i = 0; i < positionIndexCount; ++i) {
      Element child;
      try {
        child = element.resolveChildElement(mPositions[i]);
      }
      catch (IndexOutOfBoundsException e) {
        child = null;
        // With ignoreMissing a bad index ends the walk instead of throwing, so the deepest element
        // reached is returned.
        if (!ignoreMissing) {
          throw e;
        }
      }
      // A null child also ends the walk, leaving the last resolved element as the result.
      if (child == null) {
        break;
      }
      element = child;
    }
    return element;
  }

  /**
   * Resolve the tree position and start at the current dom element instead of resolving to the
   * dom root
   */
  public Element resolveElementDirect(Element directRootElement) {
    return resolveElement(directRootElement, mLength, false, true);
  }

  public Element resolveElementOrParent(Element element) {
    return resolveElement(element, mLength, true);
  }

  public TreePosition resolveDefault(Element defaultElement) {
    try {
      // Any exception while resolving, not only a bad index, makes this fall back to the position
      // of defaultElement.
      resolve(defaultElement);
      return this;
    }
    catch (Exception e) {
      return new TreePosition(defaultElement);
    }
  }

  public Element resolveDefaultElement(Element defaultElement) {
    try {
      return resolve(defaultElement);
    }
    catch (Exception e) {
      return defaultElement;
    }
  }

  public int getOffset() {
    return mOffset;
  }

  public boolean isInclusive() {
    return mInclusive;
  }

  public Integer getSpanItemId() {
    return mSpanItemId;
  }

  public int length() {
    return mLength;
  }

  public int getLastChildIndex() {
    // Returns -1 for a position with no indexes.
    return mLength > 0 ? mPositions[mLength - 1] : -1;
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, the offset and the first mLength indexes, and leaves out the
    // inclusive flag and span item id.
    final int prime = 31;
    int result = 1;
    result = prime * result + mOffset;
    for (int i = 0; i < mLength; i++) {
      result = prime * result + mPositions[i];
    }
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

    TreePosition other = (TreePosition)obj;
    if (mOffset != other.mOffset) {
      return false;
    }
    if (mLength != other.mLength) {
      return false;
    }
    for (int i = 0; i < mLength; i++) {
      if (mPositions[i] != other.mPositions[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Compares like equals but without the offset, so two offsets in the same element match.
   */
  public boolean equalElement(TreePosition other) {
    if (mLength != other.mLength) {
      return false;
    }
    for (int i = 0; i < mLength; i++) {
      if (mPositions[i] != other.mPositions[i]) {
        return false;
      }
    }
    return true;
  }

  public static TreePosition getClosestCommonParent(TreePosition t1, TreePosition t2) {
    TreePosition result = new TreePosition();
    // If either position has length zero the loop does not run and the result is the empty prefix.
    int len = Math.min(t1.mLength, t2.mLength) - 1;
    int commonLen = 0;
    for (int i = 0; i <= len; i++) {
      if (t1.mPositions[i] != t2.mPositions[i]) {
        break;
      }
      commonLen++;
    }
    // The result copies only the shared prefix, e.g. [1,3,0] and [1,3,2] give [1,3], with offset 0
    // and inclusive true.
    result.mPositions = t1.mPositions == null ? new int[0] : Arrays.copyOf(t1.mPositions, commonLen);
    result.mLength = commonLen;
    return result;
  }

  public static TreePosition fromPartPosition(TreePosition originalPartPosition, TreePosition original,
          AbstractPartInstance instance) {
    TreePosition result = new TreePosition(original);
    if (instance != null && instance.getPart() != null) {
      TreePosition newPartPosition = new TreePosition(instance.getPart());
      // Swaps the old part's prefix for the new part's position: part [1,3], original [1,3,0,4],
      // new part [5] give diffLen 1, length 3 and result [5,0,4]; otherwise the result is a plain
      // copy of original.
      if (originalPartPosition != null && original.length() > originalPartPosition.length()) {
        int diffLen = originalPartPosition.length() - newPartPosition.length();
        int newResultLen = original.length() - diffLen;
        result.mPositions = new int[newResultLen];
        result.mLength = newResultLen;
        int j;
        for (j = 0; j < newPartPosition.length(); j++) {
          result.setPosition(j, newPartPosition.getPosition(j));
        }
        for (int i = originalPartPosition.length(); i < original.length(); i++, j++) {
          result.setPosition(j, original.getPosition(i));
        }
      }
    }
    return result;
  }

  public static Element resolveElement(Element subtree, Integer[] subtreePositions) {
    for (int i = 0; i < subtreePositions.length; i++) {
      subtree = subtree.resolveChildElement(subtreePositions[i]);
    }
    return subtree;
  }

  /**
   * True only when this position is non-empty, strictly shorter, and a prefix of the other one,
   * i.e. a proper ancestor; a position equal to the other gives false.
   */
  public boolean isInParentTreeOf(TreePosition position) {
    if (mLength < position.mLength && mLength != 0) {
      TreePosition closestCommonParent = getClosestCommonParent(this, position);
      if (compareTo(closestCommonParent, true) == 0) {
        return true;
      }
    }
    return false;
  }

  public boolean isSibling(TreePosition other) {
    if (mLength == other.mLength && mLength > 0) {
      // All levels except the last must match and the last must differ, so a position is not its
      // own sibling.
      for (int i = mLength - 2; i >= 0; --i) {
        if (mPositions[i] != other.mPositions[i]) {
          return false;
        }
      }
      return (mPositions[mLength - 1] != other.mPositions[mLength - 1]);
    }
    return false;
  }

  public int compareTo(TreePosition other) {
    return compareTo(other, false);
  }

  /**
   * A null other sorts this first; equal prefixes fall back to length, so an ancestor sorts before
   * its descendants, and equal lengths fall back to the offset unless ignoreOffset is set.
   */
  public int compareTo(TreePosition other, boolean ignoreOffset) {
    if (other == null) {
      return -1;
    }

    int commonLen = Math.min(mLength, other.mLength);

    for (int i = 0; i < commonLen; i++) {
      int res = 0;
      // Index values are ranked in three bands: -998 to -2 first, ordered by absolute value so -2
      // precedes -5, then values from -1 up in ascending order, then values of -999 and below,
      // again by absolute value.
      if (mPositions[i] < -1 && mPositions[i] > -999) {
        if (other.mPositions[i] < -1 && other.mPositions[i] > -999) {
          res = Math.abs(mPositions[i]) - Math.abs(other.mPositions[i]);
        }
        else if( other.mPositions[i] <= -999 ) {
          res = -1;
        }
        else {
          res = -1;
        }
      }
      else if( mPositions[i] <= -999 ) {
        if (other.mPositions[i] < -1 && other.mPositions[i] > -999) {
          res = 1;
        }
        else if( other.mPositions[i] <= -999 ) {
          res = Math.abs(mPositions[i]) - Math.abs(other.mPositions[i]);
        }
        else {
          res = 1;
        }
      }
      else if (other.mPositions[i] < -1 && other.mPositions[i] > -999) {
        res = 1;
      }
      else if( other.mPositions[i] <= -999 ) {
        res = -1;
      }
      else {
        res = mPositions[i] - other.mPositions[i];
      }

      if (res != 0) {
        return res;
      }
    }

    if( mLength == other.mLength ) {
      return ignoreOffset ? 0 : mOffset - other.mOffset;
    }
    else {
      return mLength - other.mLength;
    }
  }

  void nextSibling() {
    // No bounds or length check here; the offset is left unchanged.
    mPositions[mLength - 1]++;
  }

  void prevSibling() {
    mPositions[mLength - 1]--;
  }

  void firstChild() {
    // When the array is full it grows by exactly one slot, copying the current indexes.
    if (mLength == mPositions.length) {
      int[] copy = new int[mLength + 1]; // TODO: buffered size
      System.arraycopy(mPositions, 0, copy, 0, mLength);
      mPositions = copy;
    }

    mLength++;
    // The new deepest level starts at child 0 and the offset is reset, as the position now points
    // into a different element.
    mPositions[mLength - 1] = 0;
    mOffset = 0;
  }

  void addChild(int childPosition) {
    // Appends one level via firstChild and then overwrites its 0 with the given index.
    firstChild();
    mPositions[mLength - 1] = childPosition;
  }

  void addChildren(int count) {
    for (int i = 0; i < count; ++i) {
      firstChild();
    }
  }

  void parent() {
    // Only the length shrinks; the dropped index stays in the array and is overwritten by a later
    // firstChild.
    mLength--;
    mOffset = 0;
  }

  public TreePosition getParent() {
    TreePosition result = new TreePosition(this);
    result.parent();
    return result;
  }

  void setPosition(int index, int position) {
    // An index at or beyond the current length is silently ignored.
    if (index < mLength) {
      mPositions[index] = position;
    }
  }

  void setOffset(int value) {
    mOffset = value;
  }

  void setInclusive(boolean inclusive) {
    mInclusive = inclusive;
  }

  public void setSpanItemId(Integer spanItemId) {
    mSpanItemId = spanItemId;
  }

  public int getPosition(int index) {
    // Levels past the current length read as -1 rather than throwing.
    if (index >= mLength) {
      return -1;
    }
    return mPositions[index];
  }

  void clearFromIndex(int index) {
    // Zeroes the indexes from index onward but keeps the length, so the position points at the
    // first child on each cleared level.
    for (int i = index; i < mLength; i++) {
      mPositions[i] = 0;
    }

    mOffset = 0;
  }

  void cut(int length) {
    // Can only shorten; a larger length is ignored, and the offset is kept.
    if (length < mLength) {
      mLength = length;
    }
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    // Produces text like Position([0,2],5,true).
    result.append("Position([");
    for (int i = 0; i < mLength; ++i) {
      if (i > 0) {
        result.append(',');
      }
      result.append(mPositions[i]);
    }
    result.append("],");
    result.append(mOffset);
    result.append(',');
    result.append(mInclusive);
    result.append(')');
    return result.toString();
  }

  public static String getIdentifiablePosition(Element child, boolean isVerbose) {
    return getIdentifiablePosition(child, null, isVerbose);
  }

  public static String getIdentifiablePosition(Element child, Element stopElement, boolean isVerbose) {
    boolean isElementIdDetected = false;
    StringBuilder sb = new StringBuilder();
    // Builds the text from the element upward, so the deepest index comes first: an element at
    // [0,2] gives 2@0@.
    do {
      Element parent = child.getParent();
      if (parent == null) {
        break;
      }

      if (isVerbose) {
        // In verbose mode each level is prefixed with the simple class name, followed by @ and the
        // element id when it has one, with slashes and backslashes turned into dots.
        if (child instanceof AbstractElement) {
          String name = child.getClass().getName();
          sb.append(name, name.lastIndexOf('.') + 1, name.length());
          String id = ((AbstractElement)child).getId();
          if (Utils.isNotEmpty(id)) {
            id = id.replaceAll("[/\\\\]", ".");
            sb.append(ELEMENT_SEPARATOR_POSITION_ID + id);
            isElementIdDetected = true;
          }
        }
      }

      int childIndex = parent.getChildElementIndex(child);
      sb.append(childIndex);
      sb.append(ELEMENT_SEPARATOR_POSITION_ID);
      // Once an element with an id has been written, climbing stops, as the id already pins that
      // level down.
      if (isElementIdDetected) {
        break;
      }
      child = parent;
    } while (child != null && child != stopElement);
    if (sb.length() > 0) {
      // Drops the trailing separator and then appends the postfix; an element without a parent
      // yields just the postfix.
      sb.deleteCharAt(sb.length() - 1);
    }
    sb.append(ID_POSITION_POSTFIX);
    return sb.toString();
  }

  public static class ReverseOrderElementPositionComparator extends ElementPositionComparator {
    public int compare(Element e1, Element e2) {
      return -super.compare(e1, e2);
    }
  }

  public TreePosition moveTo( TreePosition parent, TreePosition newParent ) {
    // Returns null unless this lies strictly inside parent's subtree.
    boolean inParentTreeOf = parent.isInParentTreeOf( this );
    if( !inParentTreeOf ) {
      return null;
    }

    // Replaces parent's prefix with newParent's: this [1,3,2], parent [1], newParent [4,0] give
    // length 4 and [4,0,3,2], with offset 0 and inclusive true.
    int newLength = mLength - parent.mLength + newParent.mLength;
    TreePosition result = new TreePosition( newLength );

    for( int i = 0, sizei = newParent.mLength; i < sizei; ++i ) {
      result.mPositions[i] = newParent.mPositions[i];
    }

    for( int i = parent.mLength, shift = newParent.mLength-parent.mLength, sizei = mLength; i < sizei; ++i ) {
      int positionI = i + shift;
      result.mPositions[positionI] = mPositions[i];
    }

    return result;
  }

  public static TreePosition relativeFromParentElement( Element element, Element rootElement ) {
    // If rootElement is not an ancestor of element, the indexes run from the tree's top element
    // instead.
    return new TreePosition( element, 0, true, rootElement );
  }

  public static TreePosition relativeFromParentElement( Element element, Element rootElement, int offset ) {
    return new TreePosition( element, offset, true, rootElement );
  }
}
