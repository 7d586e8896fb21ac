package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.format.PartialFormatterFactory;
import de.dorrevia.mtext.tonic.format.border.BoundariesRegister;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.dimension.ImageDimensionHandler;
import de.dorrevia.mtext.tonic.format.helper.FormatterUtils;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Container for children of ParentedView. Each BoxView object has an orientation attribute with values as listed in
 * {@link Direction}. Children are evaluated and stored according to this orientation.
 *
 * @see ParentedView
 */
public abstract class BoxView<C extends ParentedView> extends ParentedView implements ViewCollection<C> {

    /**
     * User data key. If its value is Boolean.TRUE, the children of a right-to-left box are visited in reverse order,
     * following the reading direction. Otherwise children are visited in list order.
     * Associated value must be java.lang.Boolean.
     */
    public static final String FOLLOW_READING_DIRECTION = "FOLLOW_READING_DIRECTION";

    /**
     * Children live in one of three states: both fields null means empty, only mSingleChild set
     * means one child, and otherwise mChildren holds them all. mChildren usually holds two or
     * more, but reverse() can leave it holding one.
     */
    private List<C> mChildren;
    private C mSingleChild;
    private Direction mDirection;

    BoxView(ParentedView parent) {
        this(parent, Direction.TOP_TO_BOTTOM);
    }

    BoxView(ParentedView parent, Direction direction) {
        super(parent);
        mDirection = direction;
    }

    /**
     * Adds a new child.
     */
    @Override
    public void addChild(C child) {
        if(mChildren != null) {
            mChildren.add(child);
        } else if(mSingleChild == null) {
            mSingleChild = child;
        } else {
            // Usual case is, that there are 1 or 2 contained children. To prevent the allocation of a
            // List only for 1 child element, an optimization is implemented, which keeps a direct reference
            // for the first element. So the List will be created from the second element only.
            mChildren = new ArrayList<C>();
            // The existing single child keeps index 0, and the new child goes after it.
            mChildren.add(mSingleChild);
            mChildren.add(child);
            mSingleChild = null;
        }
    }

    @Override
    public void addChild(int index, C child) {
        if(mChildren != null) {
            mChildren.add(index, child);
        } else { // empty or single child case
            if(mSingleChild == null) {
                if(index != 0)
                    throw new IndexOutOfBoundsException(createIOBMessage(index, 0));
                mSingleChild = child;
            } else {
                // here we have index 0 or 1 as valid values.
                mChildren = new ArrayList<C>();
                mChildren.add(mSingleChild);
                mChildren.add(index, child);
                mSingleChild = null;
            }
        }
    }

    @Override
    public void removeChild(int index) {
        if(mChildren != null) {
            mChildren.remove(index);
            int size = mChildren.size();
            // Falls back to the single-child field once one child is left, so memory use matches
            // the one-child case again.
            if(size == 1) {
                mSingleChild = mChildren.get(0);
                mChildren = null;
            }
        } else { // empty or single child case
            if(mSingleChild == null)
                throw new IndexOutOfBoundsException(createIOBMessage(index, 0));
            else {
                // Only index 0 is valid when exactly one child is stored.
                if(index != 0)
                    throw new IndexOutOfBoundsException(createIOBMessage(index, 1));
                mSingleChild = null;
            }
        }
    }

    private String createIOBMessage(int index, int len) {
        return "Index " + index + " out of bounds for length " + len;
    }

    /**
     * Returns number of children.
     */
    @Override
    public int getChildCount() {
        if(mChildren != null)
            return mChildren.size();
        else // single child or empty case
            return mSingleChild == null ? 0 : 1;
    }

    /**
     * Returns child with specified index. Zero is  the index of the first child and last index is number of
     * children minus one.
     */
    @Override
    public C getChild(int index) {
        if(mChildren != null)
            return mChildren.get(index);
        else { // empty or single child case
            if(mSingleChild == null)
                throw new IndexOutOfBoundsException(createIOBMessage(index, 0));
            else {
                if(index != 0)
                    throw new IndexOutOfBoundsException(createIOBMessage(index, 1));
                return mSingleChild;
            }
        }
    }

    /**
     * Removes all child nodes.
     */
    public void clearChildren() {
        mChildren = null;
        mSingleChild = null;
    }

    /**
     * Returns index of specified object or -1 if object is not part of children list.
     *
     * @param child the object to search for
     *
     * @return index of child
     */
    @Override
    public int getChildIndex(C child) {
        // If a child is stored more than once, its last position is returned. In the single-child
        // case a null argument gives -1.
        if(mChildren != null)
            return mChildren.lastIndexOf(child);
        else // empty or single child case
            return child != null && child.equals(mSingleChild) ? 0 : -1;
    }

    /**
     * Returns an Iterable object for iterating over all children.
     */
    @Override
    public Iterable<C> getChildren() {
        if(mChildren != null)
            return mChildren;
        else // empty or single child case
            return mSingleChild == null ? Collections.<C>emptyList() : Collections.<C>singletonList(mSingleChild);
    }

    @Override
    public boolean isEmpty() {
        if(mChildren != null)
            return mChildren.isEmpty();
        else // empty or single child case
            return mSingleChild == null;
    }

    /**
     * Returns true if specified view belongs to box's children.
     *
     * @param view the object to search for
     *
     * @return true if object is contained
     */
    @Override
    public boolean contains(C view) {
        if(mChildren != null)
            return mChildren.contains(view);
        else // empty or single child case
            return mSingleChild != null && mSingleChild.equals(view);
    }

    /**
     * Returns first child node.
     */
    @Override
    public C getFirstChild() {
        if(mChildren != null)
            return mChildren.isEmpty() ? null : mChildren.get(0);
        else // empty or single child case
            return mSingleChild;
    }

    /**
     * Returns last child node.
     */
    @Override
    public C getLastChild() {
        if(mChildren != null)
            return mChildren.isEmpty() ? null : mChildren.get(mChildren.size() - 1);
        else // empty or single child case
            return mSingleChild;
    }

    /**
     * Reverses the order of a range of child views. It updates the left coordinate values of the child views for the
     * specified range. The call has no effect if the specified range contains less than 2 children.
     * The Containers layout is preserved by retaining the space in front of the first child of the range and the space
     * behind the last child. The top coordinate of the children is left unchanged. It moves the
     * spaces between the child elements within the range. If boundaries != null the method also updates the boundary
     * rectangles affected by the reversal.
     *
     * @param from       start of range to reverse
     * @param to         end of range to reverse
     * @param boundaries container for boundary rectangles or null
     */
    @Override
    public void reverse(int from, int to, BoundariesRegister boundaries) {
        if(to - from < 2) // range with less than 2 children, no effect
            return;
        // A lone child is moved into a list so the swap and repositioning below work only on
        // mChildren.
        if(mChildren == null) { // empty or single child
            if(mSingleChild == null)
                return;
            mChildren = new ArrayList<C>();
            mChildren.add(mSingleChild);
            mSingleChild = null;
        }
        // The range is [from, to) with an exclusive end. The new sequence starts at the old left
        // edge of the first child in the range.
        int left = getReverseLeftPosition(from, to);
        // allocate array to store gaps between two neighbouring children
        int[] gaps = new int[to - from - 1];
        for(int i = from; i < to - 1; i++) {
            C child = mChildren.get(i);
            C nextChild = mChildren.get(i + 1);
            gaps[i - from] = nextChild.getLeft() - child.getLeft() - child.getWidth();
        }
        // Positions are reassigned in the finally block, so they are recomputed even if a swap
        // throws.
        try {
            // phase 1: reverse the children list
            for(int i = from, k = to - 1; i < to && i < k; i++, k--) { // swap list elements
                C child1 = mChildren.get(i);
                C child2 = mChildren.get(k);
                mChildren.set(i, child2);
                mChildren.set(k, child1);
            }
        }
        finally {
            // phase 2: update left positions of children
            // need to create help structures if boundaries and range != totalRange
            List<ParentedView> moved = null;
            List<Integer> dist = null;
            if(boundaries != null) {
                // For the full range the children list itself is handed to the register, so no
                // copy is built.
                if(from != 0 || to != mChildren.size()) // don't create if available
                    moved = new ArrayList<ParentedView>();
                dist = new ArrayList<Integer>();
            }
            for(int i = from; i < to; i++) {
                C child = mChildren.get(i);

                if(moved != null)
                    moved.add(child);
                if(dist != null)
                    dist.add(left - child.getLeft());
                child.setPosition(left, child.getTop());

                // Gaps are applied in their original positional order and are not reversed with
                // the children.
                if(i + 1 < to) {
                    left += child.getWidth();
                    left += gaps[i - from];
                }
            }
            // if boundaries update it.
            if(boundaries != null)
                boundaries.moveHorizontally(moved == null ? (List<ParentedView>) (List) mChildren : moved, dist);
        }
    }

    protected int getReverseLeftPosition(int from, int to) {
        // Gives the left edge of the child at index from, with the same bounds rules as getChild.
        if(mChildren != null)
            return mChildren.get(from).getLeft();
        else { // empty or single child case
            if(mSingleChild == null)
                throw new IndexOutOfBoundsException(createIOBMessage(from, 0));
            else {
                if(from != 0)
                    throw new IndexOutOfBoundsException(createIOBMessage(from, 1));
                return mSingleChild.getLeft();
            }
        }
    }

    /**
     * Moves all children in horizontal direction by specified distance. Call can be used, if the box's left position
     * was modified.
     *
     * @param distance   move distance in mpt
     * @param boundaries container for boundary rectangles
     */
    public void moveChildren(int distance, BoundariesRegister boundaries) {
        List<C> list = null;
        if(mChildren != null)
            list = mChildren;
        else if(mSingleChild != null)
            list = Collections.singletonList(mSingleChild);
        // boundaries must be non-null whenever at least one child exists. Vertical positions stay
        // unchanged.
        if(list != null) {
            for(C v : list) {
                Point position = v.getPosition();
                v.setPosition(position.getX() + distance, position.getY());
            }
            boundaries.moveHorizontally((List) list, distance);
        }
    }

    /**
     * Returns the child on specified offset, skipping BorderBoxViews. Offset is the x-coordinate if horizontal is
     * true, otherwise the y-coordinate. If no child covers the offset, the last child is returned.
     *
     * @param offset     x- or y-coordinate
     * @param horizontal true if offset is the x-coordinate
     */
    private C getChildOnOffset(int offset, boolean horizontal) {
        int count = getChildCount();
        // This assumes children are ordered by increasing offset. The first non-border child whose
        // far edge lies beyond the offset wins. Example: heights 100 and 50 at y 0 and 100 with
        // offset 120 select the second child.
        for(int i = 0; i < count; i++) {
            C child = getChild(i);
            if(child instanceof BorderBoxView)
                continue;
            Point position = child.getPosition();
            int childOffset = horizontal ? position.getX() : position.getY();
            Point size = child.getSize();
            int childSize = horizontal ? size.getX() : size.getY();
            if(offset < childOffset + childSize)
                return child;
        }
        // The fallback can return a BorderBoxView, since only the loop skips them.
        return getLastChild();
    }

    /**
     * Returns the content's child on specified position.
     * <p/>
     * This calculation is necessary because BorderBoxViews are part of its children list.
     * Method returns null if direction is RIGHT_TO_LEFT or BOTTOM_TO_TOP and there is more than one child.
     *
     *
     * @param xOffset
     *            x-coordinate of position
     * @param yOffset
     *            y-coordinate of position
     *
     * @see ParentedView
     * @return
     *                the content's child on specified position
     */
    public C getChildOnPosition(int xOffset, int yOffset) {

        int count = getChildCount();
        if(count == 0)
            return null;
        // A single child is returned without any offset check, even if it is a border box.
        if(count == 1)
            return getFirstChild();

        if(Direction.TOP_TO_BOTTOM.equals(mDirection))
            return getChildOnOffset(yOffset, false);
        else if(Direction.LEFT_TO_RIGHT.equals(mDirection))
            return getChildOnOffset(xOffset, true);
        else
            // TODO: calculate according to currently supported table layout
            //       options; preliminary result is null
            return null;
    }

    public Direction getDirection() {
        return mDirection;
    }

    public void setDirection(Direction direction) {
        mDirection = direction;
    }

    @Override
    protected ViewVisitorResult acceptChildren(ViewVisitor handler, Map userData) {
        // A SKIP_SIBLINGS result from a lone child is reported to the parent as CONTINUE, because
        // it has no siblings to skip.
        if(mSingleChild != null) {
            ViewVisitorResult result = mSingleChild.accept(handler, userData);
            return ViewVisitorResult.ABORT.equals(result) ? ViewVisitorResult.ABORT : ViewVisitorResult.CONTINUE;
        }
        if(mChildren == null) // empty
            return ViewVisitorResult.CONTINUE;

        // The flag is compared by reference with Boolean.TRUE. Reverse order applies only to
        // RIGHT_TO_LEFT boxes, never to BOTTOM_TO_TOP.
        if(userData != null && mDirection == Direction.RIGHT_TO_LEFT && userData.get(FOLLOW_READING_DIRECTION) == Boolean.TRUE) {
            // right to left and follow direction
            for(int i = getChildCount() - 1; i >= 0; i--) { // visit in reverse order
                ParentedView child = getChild(i);
                ViewVisitorResult result = child.accept(handler, userData);
                if(result == ViewVisitorResult.ABORT)
                    return ViewVisitorResult.ABORT;
                // SKIP_SIBLINGS stops the remaining siblings but does not stop the parent's
                // traversal.
                if(result == ViewVisitorResult.SKIP_SIBLINGS)
                    return ViewVisitorResult.CONTINUE;
            }
            return ViewVisitorResult.CONTINUE; // done
        }
        else {
            // default case, all other ones including left to right & follow reading direction.
            for(C child : mChildren) {
                ViewVisitorResult result = child.accept(handler, userData);
                if(ViewVisitorResult.ABORT.equals(result))
                    return ViewVisitorResult.ABORT;
                if(ViewVisitorResult.SKIP_SIBLINGS.equals(result))
                    return ViewVisitorResult.CONTINUE;
            }
            return ViewVisitorResult.CONTINUE;
        }
    }

    @Override
    public boolean isBox() {
        return true;
    }

    @Override
    protected String toString(String indent) {

        StringBuilder result = new StringBuilder(super.toString(indent));
        // Children written at this offset end up directly after this box's own text. Repeated
        // inserts there list the children in reverse order.
        int offset = result.length();

        String childIndent = indent + "\t";
        int count = getChildCount();
        for(int i = 0; i < count; i++) {
            ParentedView child = getChild(i);
            int length = result.length();
            // Keeps each child's text starting on a fresh line.
            if(result.charAt(length - 1) != '\n') {
                result.append('\n');
                length++;
            }
            switch(mDirection) {
                case BOTTOM_TO_TOP:
                    result.insert(offset, child.toString(childIndent));
                    break;
                case LEFT_TO_RIGHT:
                    result.append(child.toString(childIndent));
                    break;
                case RIGHT_TO_LEFT:
                    result.insert(offset, child.toString(childIndent));
                    break;
                case TOP_TO_BOTTOM:
                    result.append(child.toString(childIndent));
            }
        }
        return result.toString();
    }

    /**
     * Stretches box's height by specified diff value and the appropriate children in vertical direction.
     *
     * @param stretchedViews container for BoxView's whose height were modified
     * @param diff           stretch height in mpt
     */
    public void stretchVertically(Set<ParentedView> stretchedViews, int diff, HashMap<ImageView, ImageDimensionHandler> images) {
        setSize(getWidth(), getHeight() + diff);
        stretchedViews.add(this);
        stretchChildrenVertically(stretchedViews, diff, images);
    }

    public void stretchChildrenVertically(Set<ParentedView> stretchedViews, int diff, HashMap<ImageView, ImageDimensionHandler> images) {
        // Only children that touch the stretched bottom edge grow: the last child when stacking
        // downward, the first when stacking upward, and every box child in horizontal boxes.
        // Non-box children are never stretched.
        switch(mDirection) {
            case BOTTOM_TO_TOP: {
                ParentedView first = getFirstChild();
                if(first instanceof BoxView)
                    ((BoxView) first).stretchVertically(stretchedViews, diff, images);
                break;
            }
            case LEFT_TO_RIGHT:
            case RIGHT_TO_LEFT: {
                int count = getChildCount();
                for(int i = 0; i < count; i++) {
                    ParentedView child = getChild(i);
                    if(child instanceof BoxView)
                        ((BoxView) child).stretchVertically(stretchedViews, diff, images);
                }
                break;
            }
            case TOP_TO_BOTTOM: {
                ParentedView last = getLastChild();
                if(last instanceof BoxView)
                    ((BoxView) last).stretchVertically(stretchedViews, diff, images);
                break;
            }
        }
    }

    /**
     * Returns size of content. The content size is defined as the combined size of all direct children.
     *
     * @return size of all direct children in mpt
     */
    public Point getContentSize() {
        Point maxBottomRightPos = PartialFormatterFactory.createInitialPoint();

        // The result starts from the formatter's initial point, and each child is folded into the
        // running maximum.
        for(int i = 0; i < getChildCount(); i++) {
            ParentedView v = getChild(i);
            maxBottomRightPos = FormatterUtils.getMaxBottomPosition(maxBottomRightPos, v);
        }
        return maxBottomRightPos;
    }

    /**
     * Returns dimensions container of this view or the initial dimensions of an enclosing box view. Returns null if
     * the parent is not a box view.
     *
     * @return dimensions container with current settings
     */
    public DimensionsContainer getInitialDimensions() {
        ParentedView parent = getParent();
        // The walk goes up until a box that overrides this method, such as a column or container,
        // answers. It yields null as soon as a parent is not a box.
        return parent instanceof BoxView ? ((BoxView)parent).getInitialDimensions() : null;
    }

    /**
     * Trims BoxView's height to the bottom of its lowest child.
     */
    public void trimHeightToContent() {

        // With no children, or with all child bottoms at or above 0, the height becomes 0.
        int height = 0;
        int count = getChildCount();
        for(int i = 0; i < count; i++) {
            ParentedView c = getChild(i);
            // A child's bottom is its top plus its height, in the same coordinates as getTop().
            int y = c.getTop() + c.getHeight();
            if(y > height)
                height = y;
        }

        setSize(getWidth(), height);
    }

    /**
     * Returns true if text content of children is rtl. Vertical boxes evaluate their first child box, horizontal boxes
     * evaluate their own direction.
     *
     * @return true if contained text is rtl
     */
    public boolean isRtl() {
        switch(getDirection()) {
            case TOP_TO_BOTTOM:
            case BOTTOM_TO_TOP:
                // Only the first child box is evaluated.
                int count = getChildCount();
                // Only the first box child decides. Non-box children before it are skipped.
                for(int i = 0; i < count; i++) {
                    ParentedView v = getChild(i);
                    if(v instanceof BoxView)
                        return ((BoxView) v).isRtl();
                }

            // A vertical box without any box child falls through to here and counts as not rtl.
            case LEFT_TO_RIGHT:
                return false;
            case RIGHT_TO_LEFT:
                return true;
        }

        return false;
    }
}
