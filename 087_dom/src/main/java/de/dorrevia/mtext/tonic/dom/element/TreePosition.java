/*
 * TreePosition records where an element sits in a tree as the chain of child indices from the top
 * element down, plus a text offset, an inclusive flag and an optional span item id. Positions are
 * built by walking up from an element, by copying another position and changing it, or by rebasing
 * one subtree path onto another. The resolve methods walk the indices back down from a tree's top
 * element, or from a given element, to find the node again. Comparison orders positions in
 * document order, with three classes of index value, ancestors before descendants and offsets as
 * the last tie-breaker. The package-private mutators change a position in place, so they must not
 * be used on a position that is shared.
 */
package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.Arrays;
import java.util.Comparator;

public class TreePosition implements Comparable<TreePosition>
{
    public static final String ELEMENT_SEPARATOR_POSITION_ID = "@";

    public static final String ELEMENT_ID_PART_SEPARATOR = ".";

    public static final String ID_POSITION_POSTFIX = "@";

    /**
     * Number of valid entries in mPositions. It can be smaller than the array, because parent()
     * and cut() only lower this count and leave the old entries in place.
     */
    private int		mLength;

    private int[] mPositions;

    private int mOffset;

    private boolean mInclusive;

    private Integer mSpanItemId;

    /**
     * Shared zero-length position with a null index array; the only constructor that leaves
     * mPositions null.
     */
    public static final TreePosition EMPTY = new TreePosition();

    private TreePosition()
    {
        this.mPositions = null;
        this.mOffset = 0;
        this.mLength = 0;
        this.mInclusive = true;
    } // constructor

    private TreePosition(int length)
    {
        this.mLength = length;
        this.mPositions = new int[this.mLength];
        this.mOffset = 0;
        this.mInclusive = true;
    } // constructor

    public TreePosition(TreePosition copyOf)
    {
        this.mOffset = copyOf.mOffset;
        this.mLength = copyOf.mLength;
        this.mInclusive = copyOf.mInclusive;
        // The new array is sized to the valid length only, so spare slots left by parent() or
        // cut() are dropped.
        this.mPositions = new int[this.mLength];
        if(this.mLength > 0)
            System.arraycopy(copyOf.mPositions, 0, this.mPositions, 0, this.mLength);
        this.mSpanItemId = copyOf.mSpanItemId;
    } // TreePosition

    public TreePosition(TreePosition position, int child)
    {
        this(position);
        this.addChild(child);
    }

    public TreePosition(TreePosition position, int offset, boolean inclusive)
    {
        this(position);
        this.mOffset = offset;
        this.mInclusive = inclusive;
    }

    public TreePosition(Element e)
    {
        this(e, 0);
    }

    public TreePosition(Element e, int offset)
    {
        this(e, offset, true);
    }

    public TreePosition(Element e, int offset, boolean inclusive)
    {
        this(e, offset, inclusive, null);
    }

    public TreePosition(int[] positions, int offset, boolean inclusive)
    {
        // The caller's array is stored as it is, not copied, so later changes to it through either
        // reference are seen by both.
        this.mPositions = positions;
        this.mLength = positions == null ? 0 : positions.length;
        this.mOffset = offset;
        this.mInclusive = inclusive;
    }

    /**
     * Counts ancestors first so the array can be filled from the deepest level upward. The count
     * includes the step that reaches rootElement, so the indices are relative to it. If
     * rootElement is not an ancestor, the walk goes to the top. Example: e is child 4 of P, and P
     * is child 1 of R (the root). Then cnt is 2 and the result is [1,4]; with rootElement P it is
     * [4].
     */
    private TreePosition(Element e, int offset, boolean inclusive, Element rootElement)
    {
        int cnt = 0;
        Element parent = e.getParent();
        while(parent != null)
        {
            cnt++;
            if (rootElement != null && rootElement == parent)
                break;
            parent = parent.getParent();
        } // while
        this.mPositions = new int[cnt];
        this.mLength = cnt;
        parent = e.getParent();
        Element child = e;
        while(cnt > 0)
        {
            cnt--;
            this.mPositions[cnt] = parent.getChildElementIndex(child);
            child = parent;
            parent = parent.getParent();
        } // while
        this.mOffset = offset;
        this.mInclusive = inclusive;
    } // constructor

    @SuppressWarnings("unchecked")
    public <T extends Element> T resolve(Element element)
    {
        return (T) this.resolveElement(element, this.mLength, false);
    } // resolve

    public Element resolve(Element element, boolean ignoreMissing)
    {
        return this.resolveElement(element, this.mLength, ignoreMissing);
    } // resolve

    public Element resolveParent(Element element)
    {
        if(this.mLength < 1) return null;
        return this.resolveElement(element, this.mLength - 1, false);
    } // resolveParent

    private Element resolveElement(Element dom, int positionIndexCount, boolean ignoreMissing)
    {
        return this.resolveElement(dom, positionIndexCount, ignoreMissing, false);
    } // resolveElement

    /**
     * Unless directRootElementSet is true, first climbs to the top ancestor of dom, so any element
     * of the same tree can be passed in. It then follows the first positionIndexCount indices. If
     * resolveChildElement returns null, the descent stops and the deepest element found is
     * returned. An out-of-range index is rethrown unless ignoreMissing is true, in which case it
     * stops the same way.
     */
    private Element resolveElement(Element dom, int positionIndexCount, boolean ignoreMissing, boolean directRootElementSet)
    {
        Element element = dom;
        Element parent;

        if(!directRootElementSet)
        {
            parent = element.getParent();
            while (parent != null)
            {
                element = parent;
                parent = parent.getParent();
            } // while
        } // if
        for(int i=0; i<positionIndexCount; i++)
        {
            Element child;

            try
            {
                child = element.resolveChildElement(this.mPositions[i]);
            }
            catch(IndexOutOfBoundsException e)
            {
                child = null;
                if(!ignoreMissing) throw e;
            } // catch
            if(child == null) break;
            element = child;
        } // for
        return element;
    } // resolveElement

    public Element resolveElementDirect(Element directRootElement)
    {
        return this.resolveElement(directRootElement, this.mLength, false, true);
    } // resolveElementDirect

    public Element resolveElementOrParent(Element element)
    {
        return this.resolveElement(element, this.mLength, true);
    } // resolveElementOrParent

    /**
     * Returns this position itself when it resolves in the tree of defaultElement without any
     * exception; otherwise it returns a new position pointing at defaultElement.
     */
    public TreePosition resolveDefault(Element defaultElement)
    {
        try
        {
            this.resolve(defaultElement);
            return this;
        }
        catch(Exception e)
        {
            return new TreePosition(defaultElement);
        } // catch
    } // resolveDefault

    public Element resolveDefaultElement(Element defaultElement)
    {
        try
        {
            return this.resolve(defaultElement);
        }
        catch(Exception e)
        {
            return defaultElement;
        }
    }

    public int getOffset()
    {
        return this.mOffset;
    } // getOffset

    public boolean isInclusive()
    {
        return this.mInclusive;
    } // isInclusive

    public Integer getSpanItemId()
    {
        return this.mSpanItemId;
    } // getSpanItemId

    public int length()
    {
        return this.mLength;
    } // length

    /**
     * Returns -1 for a zero-length position, which is also the value getPosition uses for an index
     * past the end.
     */
    public int getLastChildIndex()
    {
        return this.mLength > 0 ? this.mPositions[this.mLength-1] : -1;
    } // getLastChildIndex

    /**
     * Uses only the offset and the valid indices, matching equals; the inclusive flag and the span
     * item id affect neither.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + mOffset;
        for(int i=0; i<this.mLength; i++)
            result = prime * result + this.mPositions[i];
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TreePosition other = (TreePosition) obj;
        if (mOffset != other.mOffset)
            return false;
        if (mLength != other.mLength)
            return false;
        for(int i=0; i<this.mLength; i++)
            if (mPositions[i] != other.mPositions[i])
                return false;
        return true;
    }

    /**
     * Like equals, but ignores the offset, so two places inside the same element match.
     */
    public boolean equalElement(TreePosition other)
    {
        if(this.mLength != other.mLength)
            return false;
        for(int i=0; i<this.mLength; i++)
        {
            if (this.mPositions[i] != other.mPositions[i])
                return false;
        } // for
        return true;
    } // equalElement

    /**
     * Result is the longest common prefix, with offset 0 and inclusive true. Example: [0,2,5] and
     * [0,2,7,1] give [0,2]. When either position is empty, minLength is -1, the loop does not run
     * and the result is empty.
     */
    public static TreePosition getClosestCommonParent(TreePosition t1, TreePosition t2)
    {
        TreePosition result = new TreePosition();
        int minLength = Math.min(t1.mLength, t2.mLength) - 1;
        int commonLen = 0;

        for(int i=0; i<=minLength; i++)
        {
            if(t1.mPositions[i] != t2.mPositions[i]) break;
            commonLen++;
        } // for
        result.mPositions = t1.mPositions == null ? new int[0] : Arrays.copyOf(t1.mPositions, commonLen);
        result.mLength = commonLen;
        return result;
    } // getClosestCommonParent

    /**
     * Copies original and, when the instance has a part, replaces the first
     * originalPartPosition.length() indices with the current path of that part. Offset, inclusive
     * flag and span item id stay as in original. Example: originalPartPosition has length 2,
     * original is [1,3,4,0] and the part is now at [5]; then diffLen is 1, the result length is 3
     * and the result is [5,4,0].
     */
    public static TreePosition fromPartPosition(TreePosition originalPartPosition, TreePosition original, AbstractPartInstance instance)
    {
        TreePosition result = new TreePosition(original);

        if(instance != null && instance.getPart() != null)
        {
            TreePosition newPartPosition = new TreePosition(instance.getPart());
            if(originalPartPosition != null && original.length() > originalPartPosition.length())
            {
                int diffLen = originalPartPosition.length() - newPartPosition.length();
                int newResultLen = original.length() - diffLen;
                int j;

                result.mPositions = new int[newResultLen];
                result.mLength = newResultLen;
                for(j=0; j<newPartPosition.length(); j++)
                    result.setPosition(j, newPartPosition.getPosition(j));
                for(int i=originalPartPosition.length(); i<original.length(); i++)
                {
                    result.setPosition(j, original.getPosition(i));
                    j++;
                } // for
            } // if
        } // if
        return result;
    } // fromPartPosition

    /**
     * Walks down from subtree itself, with no climb to the root. Each Integer is unboxed, and the
     * array must not be null.
     */
    public static Element resolveElement(Element subtree, Integer[] subtreePositions)
    {
        for(int i=0; i<subtreePositions.length; i++)
            subtree = subtree.resolveChildElement(subtreePositions[i]);
        return subtree;
    } // resolveElement

    /**
     * True only when this position is non-empty, strictly shorter than position and equal to its
     * leading indices. Example: [0,2] and [0,2,5] give common parent [0,2], which compares as 0
     * with the offset ignored.
     */
    public boolean isInParentTreeOf(TreePosition position)
    {
        if(this.mLength < position.mLength && this.mLength != 0)
        {
            return compareTo(getClosestCommonParent(this, position), true) == 0;
        }
        return false;
    } // isInParentTreeOf

    /**
     * Siblings must have the same length, the same indices before the last one and different last
     * indices. The loop checks the parent prefix from the deepest level upward.
     */
    public boolean isSibling(TreePosition other)
    {
        if(this.mLength != other.mLength || this.mLength <= 0) return false;
        for(int i=this.mLength - 2; i>=0; i--)
        {
            if(this.mPositions[i] != other.mPositions[i]) return false;
        } // for
        return this.mPositions[this.mLength-1] != other.mPositions[this.mLength-1];
    } // isSibling

    @Override
    public int compareTo(TreePosition other)
    {
        return this.compareTo(other, false);
    } // compareTo

    /**
     * A null other sorts after this. Index values fall into three classes, ordered as follows:
     * values from -998 to -2 first, then values of -1 and above, then values of -999 and below.
     * Inside the first and last class, positions are ordered by absolute value, so -2 comes before
     * -5 and -999 before -1000. Values of -1 and above are ordered numerically. If all shared
     * indices match, the shorter position, the ancestor, comes first; at equal length the offsets
     * decide unless ignoreOffset is set.
     */
    public int compareTo(TreePosition other, boolean ignoreOffset)
    {
        if(other == null) return -1;
        int commonLen = Math.min(this.mLength, other.mLength);
        int res;

        for(int i=0; i<commonLen; i++)
        {
            res = 0;
            if(this.mPositions[i] < -1 && this.mPositions[i] > -999)
            {
                if(other.mPositions[i] < -1 && other.mPositions[i] > -999)
                    res = Math.abs(this.mPositions[i]) - Math.abs(other.mPositions[i]);
                else if(other.mPositions[i] <= -999)
                    res = -1;
                else
                    res = -1;
            }
            else if(this.mPositions[i] <= -999)
            {
                if(other.mPositions[i] < -1 && other.mPositions[i] > -999)
                    res = 1;
                else if(other.mPositions[i] <= -999)
                    res = Math.abs(this.mPositions[i]) - Math.abs(other.mPositions[i]);
                else
                    res = 1;
            } // else if
            else
            {
                if(other.mPositions[i] < -1 && other.mPositions[i] > -999)
                    res = 1;
                else if(other.mPositions[i] <= -999)
                    res = -1;
                else
                    res = this.mPositions[i] - other.mPositions[i];
            } // else
            if(res != 0) return res;
        } // for

        if(this.mLength == other.mLength)
            return ignoreOffset ? 0 : this.mOffset - other.mOffset;
        else
            return this.mLength - other.mLength;
    } // compareTo

    /**
     * Moves the last index in place with no range check, so the next resolve may not find an
     * element there.
     */
    void nextSibling()
    {
        this.mPositions[this.mLength - 1]++;
    } // nextSibling

    void prevSibling()
    {
        this.mPositions[this.mLength - 1]--;
    } // prevSibling

    /**
     * Grows the array by one slot only when it is full. Otherwise it reuses the slot past mLength,
     * which may still hold an old value from parent() or cut(), and so sets it to 0. The offset is
     * reset because it referred to the old element.
     */
    void firstChild()
    {
        if(this.mLength == this.mPositions.length)
        {
            int[] copy = new int[this.mLength + 1];

            System.arraycopy(this.mPositions, 0, copy, 0, this.mLength);
            this.mPositions = copy;
        } // if
        this.mLength++;
        this.mPositions[this.mLength - 1] = 0;
        this.mOffset = 0;
    } // firstChild

    void addChild(int childPosition)
    {
        this.firstChild();
        this.mPositions[this.mLength - 1] = childPosition;
    } // addChild

    void addChildren(int count)
    {
        for(int i=0; i<count; i++)
            this.firstChild();
    } // addChildren

    /**
     * Only lowers the length; the dropped index stays in the array and may be overwritten by a
     * later firstChild().
     */
    void parent()
    {
        this.mLength--;
        this.mOffset = 0;
    } // parent

    public TreePosition getParent()
    {
        TreePosition result = new TreePosition(this);

        result.parent();
        return result;
    } // getParent

    /**
     * Writes to an index at or past the valid length are ignored.
     */
    void setPosition(int index, int position)
    {
        if(index < this.mLength)
            this.mPositions[index] = position;
    } // setPosition

    void setOffset(int value)
    {
        this.mOffset = value;
    } // setOffset

    void setInclusive(boolean inclusive)
    {
        this.mInclusive = inclusive;
    } // setInclusive

    public void setSpanItemId(Integer spanItemId)
    {
        this.mSpanItemId = spanItemId;
    } // setSpanItemId

    public int getPosition(int index)
    {
        if(index >= this.mLength) return -1;
        return this.mPositions[index];
    } // getPosition

    /**
     * Zeroes the indices from index onward but keeps the length, so the position points at the
     * first-child chain below the kept prefix.
     */
    void clearFromIndex(int index)
    {
        for(int i=index; i<this.mLength; i++)
            this.mPositions[i] = 0;
        this.mOffset = 0;
    } // clearFromIndex

    /**
     * Only shortens; a length at or above the current one leaves the position unchanged.
     */
    void cut(int length)
    {
        if(length < this.mLength)
            this.mLength = length;
    } // cut

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();

        result.append("Position([");
        for(int i=0; i<this.mLength; i++)
        {
            if(i > 0) result.append(',');
            result.append(this.mPositions[i]);
        } // for
        result.append("],");
        result.append(this.mOffset);
        result.append(',');
        result.append(this.mInclusive);
        result.append(')');
        return result.toString();
    } // toString

    public static String getIdentifiablePosition(Element child, boolean isVerbose) {
        return getIdentifiablePosition(child, null, isVerbose);
    }

    /**
     * Get identifiable positions from the preceding position with ID if any.
     * Walks up from the child until the root or the stop element is reached,
     * or until an element with an ID has been found in verbose mode.
     */
    public static String getIdentifiablePosition(Element child, Element stopElement, boolean isVerbose) {
        // Segments are built from the starting element upward, so the innermost step comes first.
        // Each step appends the child index and the separator. In verbose mode the step is
        // preceded by the simple class name and by the separator and the id, with slashes and
        // backslashes turned into dots. The loop stops at the root, at the first id in verbose
        // mode, or once stopElement is reached, whose own index is not added.
        boolean isElementIdDetected = false;
        StringBuilder sb = new StringBuilder();

        do {
            Element parent = child.getParent();

            if(parent == null) break;
            if(isVerbose && child instanceof AbstractElement) {
                String name = child.getClass().getName();

                sb.append(name, name.lastIndexOf('.') + 1, name.length());
                String id = ((AbstractElement)child).getId();

                if(Utils.isNotEmpty(id)) {
                    id = id.replaceAll("[/\\\\]", ELEMENT_ID_PART_SEPARATOR);
                    sb.append(ELEMENT_SEPARATOR_POSITION_ID + id);
                    isElementIdDetected = true;
                } // if
            }
            int childIndex = parent.getChildElementIndex(child);

            sb.append(childIndex);
            sb.append(ELEMENT_SEPARATOR_POSITION_ID);
            if(isElementIdDetected) break;
            child = parent;
            if(child == stopElement) break;
        } while(true);
        // Drops the trailing separator and appends ID_POSITION_POSTFIX. Example, not verbose: e is
        // child 3 of P, and P is child 1 of the root. This gives 3@1@ before the trim and 3@1@ as
        // the result. An element with no parent yields just @.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append(ELEMENT_SEPARATOR_POSITION_ID);
        return sb.toString();
    } // getIdentifiablePosition

    public static class ElementPositionComparator implements Comparator<Element>
    {
        @Override
        public int compare(Element e1, Element e2)
        {
            TreePosition p1 = new TreePosition(e1);
            TreePosition p2 = new TreePosition(e2);

            return p1.compareTo(p2, true);
        } // compare

    } // ElementPositionComparator

    public static class ReverseOrderElementPositionComparator extends ElementPositionComparator
    {

        @Override
        public int compare(Element e1, Element e2)
        {
            // Negates the tree-order result, so descendants and later elements come first.
            return -super.compare(e1, e2);
        } // compare
    } // ReverseOrderElementPositionComparator

    /**
     * Rebases this position from the subtree at parent onto newParent. It returns null unless
     * parent is a strict leading part of this position. Example: this is [0,2,5,1], parent is
     * [0,2] and newParent is [3]. The length is 4-2+1=3 and the result is [3,5,1]. The result has
     * offset 0, is inclusive and has no span item id.
     */
    public TreePosition moveTo(TreePosition parent, TreePosition newParent)
    {
        boolean inParentTreeOf = parent.isInParentTreeOf(this);
        TreePosition result;

        if(!inParentTreeOf) return null;
        result = new TreePosition(this.mLength - parent.mLength + newParent.mLength);
        for(int i = 0, sizei = newParent.mLength; i < sizei; i++)
        {
            result.mPositions[i] = newParent.mPositions[i];
        } // for
        for(int i = parent.mLength, shift=newParent.mLength-parent.mLength, sizei = this.mLength; i < sizei; i++)
        {
            result.mPositions[i + shift] = this.mPositions[i];
        } // for
        return result;
    } // moveTo

    /**
     * The indices start below rootElement, so the result must be resolved with
     * resolveElementDirect(rootElement) rather than resolve(), which starts from the top of the
     * tree.
     */
    public static TreePosition relativeFromParentElement(Element element, Element rootElement) {
        return new TreePosition(element, 0, true, rootElement);
    } // relativeFromParentElement

    public static TreePosition relativeFromParentElement(Element element, Element rootElement, int offset) {
        return new TreePosition(element, offset, true, rootElement);
    } // relativeFromParentElement

} // TreePosition
