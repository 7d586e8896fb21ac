/*
 * A layout container that holds an ordered list of child views and lays them out along a
 * Direction. To save memory one child is kept in a field, and a list is used from the second child
 * on. Removing children collapses the list back to the field, and normally at most one of the two
 * is non-null. Besides the child accessors it gives layout helpers that reverse a horizontal run
 * of children, shift them, stretch boxes vertically, find the child under a point, trim the height
 * and visit children in order. The layout helpers report moves to a BoundariesRegister.
 */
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

public abstract class BoxView<C extends ParentedView> extends ParentedView implements ViewCollection<C>
{
  /**
   * If this is included in the user-data then views are treated in reading-ltr-order for right-to-left layouts (as left to right layouts).
   */
  public static final String FOLLOW_READING_DIRECTION = "FOLLOW_READING_DIRECTION";

  /**
   * Non-null once a second child is added, and then mSingleChild is null. reverse can also turn a
   * lone child into a one-element list.
   */
  private List<C> mChildren;

  /**
   * Memory optimization for single-entry containers.
   */
  private C mSingleChild;

  private Direction mDirection;

  BoxView(final ParentedView parent)
  {
    this(parent, Direction.TOP_TO_BOTTOM);
  }

  BoxView(final ParentedView parent, final Direction direction)
  {
    super(parent);

    mDirection = direction;
  }

  /**
   * Transitions: empty becomes single, single becomes the list [old, new], and a list is appended
   * to.
   */
  public void addChild(final C child)
  {
    if (mChildren != null)
    {
      mChildren.add(child);
    }
    else if (mSingleChild == null)
    {
      mSingleChild = child;
    }
    else
    {
      mChildren = new ArrayList<C>();

      mChildren.add(mSingleChild);
      mChildren.add(child);

      mSingleChild = null;
    }
  }

  /**
   * With one child, index 0 puts the new child before it and index 1 after it; ArrayList rejects
   * other indexes. An empty box accepts only index 0.
   */
  public void addChild(final int index, final C child)
  {
    if (mChildren != null)
    {
      mChildren.add(index, child);
    }
    else if (mSingleChild == null)
    {
      if (index != 0)
      {
        throw new IndexOutOfBoundsException(createIOBMessage(index, 0));
      }

      mSingleChild = child;
    }
    else
    {
      mChildren = new ArrayList<C>();

      mChildren.add(mSingleChild);
      mChildren.add(index, child);

      mSingleChild = null;
    }
  }

  public void removeChild(final int index)
  {
    if (mChildren != null)
    {
      mChildren.remove(index);

      int size = mChildren.size();
      // Collapses back to the single-child field so the two representations stay exclusive. For
      // example, with [a, b], removeChild(0) leaves mSingleChild = b.
      if (size == 1)
      {
        mSingleChild = mChildren.get(0);
        mChildren = null;
      }
    }
    else
    {
      if (mSingleChild == null)
      {
        throw new IndexOutOfBoundsException(createIOBMessage(index, 0));
      }

      if (index != 0)
      {
        throw new IndexOutOfBoundsException(createIOBMessage(index, 1));
      }

      mSingleChild = null;
    }
  }

  private String createIOBMessage(final int index, final int len)
  {
    return "Index " + index + " out of bounds for length " + len;
  }

  public int getChildCount()
  {
    if (mChildren != null)
    {
      return mChildren.size();
    }
    return mSingleChild == null ? 0 : 1;
  }

  public C getChild(final int index)
  {
    if (mChildren != null)
    {
      return mChildren.get(index);
    }
    if (mSingleChild == null)
    {
      throw new IndexOutOfBoundsException(createIOBMessage(index, 0));
    }

    if (index != 0)
    {
      throw new IndexOutOfBoundsException(createIOBMessage(index, 1));
    }

    return mSingleChild;
  }

  public void clearChildren()
  {
    mChildren = null;
    mSingleChild = null;
  }

  public int getChildIndex(final C child)
  {
    if (mChildren != null)
    {
      // If the same child occurs twice, the higher index is returned.
      return mChildren.lastIndexOf(child);
    }

    return child != null && child.equals(mSingleChild) ? 0 : -1;
  }

  public Iterable<C> getChildren()
  {
    if (mChildren != null)
    {
      // For several children this is the box's own list, not a copy.
      return mChildren;
    }
    return mSingleChild == null ? Collections.<C> emptyList() : Collections.singletonList(mSingleChild);
  }

  public boolean isEmpty()
  {
    if (mChildren != null)
    {
      return mChildren.isEmpty();
    }

    return mSingleChild == null;
  }

  public boolean contains(final C o)
  {
    if (mChildren != null)
    {
      return mChildren.contains(o);
    }

    if (mSingleChild != null && mSingleChild.equals(o))
    {
      return true;
    }

    return false;
  }

  public C getFirstChild()
  {
    if (mChildren != null)
    {
      return mChildren.isEmpty() ? null : mChildren.get(0);
    }

    return mSingleChild;
  }

  public C getLastChild()
  {
    if (mChildren != null)
    {
      return mChildren.isEmpty() ? null : mChildren.get(mChildren.size() - 1);
    }

    return mSingleChild;
  }

  /**
   * Reverses the order of the children in [from, to) and places them again from the left edge of
   * the old first child, keeping the original gaps in positional order. For example, A(left 0,
   * width 10), B(15, 20) and C(40, 5) give gaps [5, 5]. After reversal C is at 0, B at 0+5+5=10
   * and A at 10+20+5=35, so the run still spans 0..45.
   */
  public void reverse(final int from, final int to, final BoundariesRegister boundaries)
  {
    if (mChildren == null)
    {
      if (mSingleChild == null)
      {
        return;
      }
      mChildren = new ArrayList<C>();
      mChildren.add(mSingleChild);
      mSingleChild = null;
    }

    // Read before swapping, so it is the left edge of the original first child of the range.
    int left = getReverseLeftPosition(from, to);

    // from must be less than to; equal values give a negative array size.
    final int[] gaps = new int[to - from - 1];
    // Remember the distances
    for (int i = from; i < to - 1; i++)
    {
      final C c = mChildren.get(i);
      final C n = mChildren.get(i + 1);
      gaps[i - from] = n.getLeft() - c.getLeft() - c.getWidth();
    }
    try
    {
      for (int i = from, k = to - 1; i < to; i++, k--)
      {
        if (i >= k)
        {
          break;
        }

        final C first = mChildren.get(i);
        final C last = mChildren.get(k);

        mChildren.set(i, last);
        mChildren.set(k, first);
      }
    }
    finally
    {
      // Fix positions
      List<ParentedView> moved = null;
      List<Integer> dist = null;
      // The shifts are recorded only when a register is given. A partial range collects its own
      // moved list, and the full range reuses mChildren, which holds the same views in the same
      // order.
      if (boundaries != null)
      {
        if (from != 0 || to != mChildren.size())
        {
          moved = new ArrayList<>();
        }
        dist = new ArrayList<>();
      }
      for (int i = from; i < to; i++)
      {
        final C c = mChildren.get(i);
        if (moved != null)
        {
          moved.add(c);
        }
        if (dist != null)
        {
          // Computed before setPosition, so this is new left minus old left.
          dist.add(left - c.getLeft());
        }
        c.setPosition(left, c.getTop());
        if (i + 1 < to)
        {
          left += c.getWidth();
          left += gaps[i - from];
        }
      }
      if (boundaries != null)
      {
        boundaries.moveHorizontally(moved == null ? (List) mChildren : moved, dist);
      }
    }
  }

  /**
   * Through reverse the list already exists; the single-child branch allows only from 0.
   */
  protected int getReverseLeftPosition(final int from, final int to)
  {
    if (mChildren != null)
    {
      return mChildren.get(from).getLeft();
    }
    if (mSingleChild == null)
    {
      throw new IndexOutOfBoundsException(createIOBMessage(from, 0));
    }

    if (from != 0)
    {
      throw new IndexOutOfBoundsException(createIOBMessage(from, 1));
    }

    return mSingleChild.getLeft();
  }

  /**
   * Shifts every child horizontally by distance and reports the same shift to boundaries, which
   * must be non-null whenever the box has children.
   */
  public void moveChildren(final int distance, final BoundariesRegister boundaries)
  {
    List<C> list = null;
    if (mChildren != null)
    {
      list = mChildren;
    }
    else if (mSingleChild != null)
    {
      list = Collections.singletonList(mSingleChild);
    }

    if (list != null)
    {
      for (C v : list)
      {
        final Point position = v.getPosition();
        v.setPosition(position.getX() + distance, position.getY());
      }

      boundaries.moveHorizontally((List) list, distance);
    }
  }

  // Return getLastChild if nothing is found!
  private C getChildOnOffset(int offset, boolean horizontal)
  {
    // Returns the first non-border child whose far edge lies past offset. For example, children at
    // y 0 with height 10 and at y 10 with height 20 give the second child for offset 15. If the
    // offset is beyond all children, the last child is returned, even if it is a border.
    int count = getChildCount();
    for (int i = 0; i < count; i++)
    {
      final C child = getChild(i);
      if (child instanceof BorderBoxView) // Do not include borders!
      {
        continue;
      }
      final Point position = child.getPosition();
      final int childOffset = horizontal ? position.getX() : position.getY();
      final Point size = child.getSize();
      final int childSize = horizontal ? size.getX() : size.getY();
      if (offset < childOffset + childSize)
      {
        return child;
      }
    }
    return getLastChild();
  }

  /**
   * One child is returned whatever the coordinates. RIGHT_TO_LEFT and BOTTOM_TO_TOP boxes with
   * several children give null.
   */
  public C getChildOnPosition(final int xOffset, final int yOffset)
  {
    final int count = getChildCount();
    if (count == 0)
    {
      return null;
    }
    if (count == 1)
    {
      return getFirstChild();
    }

    if (Direction.TOP_TO_BOTTOM.equals(mDirection))
    {
      return getChildOnOffset(yOffset, false);
    }
    if (Direction.LEFT_TO_RIGHT.equals(mDirection))
    {
      return getChildOnOffset(xOffset, true);
    }
    return null;
  }

  public Direction getDirection()
  {
    return mDirection;
  }

  public void setDirection(final Direction direction)
  {
    mDirection = direction;
  }

  @Override
  protected ViewVisitorResult acceptChildren(final ViewVisitor handler, final Map userData)
  {
    if (mSingleChild != null)
    {
      final ViewVisitorResult result = mSingleChild.accept(handler, userData);
      if (ViewVisitorResult.ABORT.equals(result))
      {
        return ViewVisitorResult.ABORT;
      }
    }
    else if (mChildren == null)
    {
      return ViewVisitorResult.CONTINUE;
    }
    else
    {
      // For right-to-left boxes visit the children in reading order if requested.
      if (userData != null && mDirection == Direction.RIGHT_TO_LEFT && userData.get(FOLLOW_READING_DIRECTION) == Boolean.TRUE)
      {
        ParentedView view;
        ViewVisitorResult result;
        for (int i = getChildCount() - 1; i >= 0; i--)
        {
          view = getChild(i);
          result = view.accept(handler, userData);
          if (result == ViewVisitorResult.ABORT)
          {
            return ViewVisitorResult.ABORT;
          }
          if (result == ViewVisitorResult.SKIP_SIBLINGS)
          {
            // SKIP_SIBLINGS stops the remaining children but lets the parent continue with its own
            // siblings.
            return ViewVisitorResult.CONTINUE;
          }
        }

        return ViewVisitorResult.CONTINUE;
      }

      for (final C e : mChildren)
      {
        final ViewVisitorResult result = e.accept(handler, userData);
        if (ViewVisitorResult.ABORT.equals(result))
        {
          return ViewVisitorResult.ABORT;
        }
        else if (ViewVisitorResult.SKIP_SIBLINGS.equals(result))
        {
          return ViewVisitorResult.CONTINUE;
        }
      }
    }

    return ViewVisitorResult.CONTINUE;
  }

  @Override
  protected String toString(final String indent)
  {
    final StringBuilder result = new StringBuilder(super.toString(indent));
    // Insert-calls must know the real offset to the children!
    final int offset = result.length();

    final String childIndent = indent + '\t';

    final int count = getChildCount();
    for (int i = 0; i < count; i++)
    {
      final C kid = getChild(i);

      int length = result.length();
      if (result.charAt(length - 1) != '\n')
      {
        result.append('\n');
        length++;
      }

      switch (mDirection)
      {
        case LEFT_TO_RIGHT:
          result.append(kid.toString(childIndent));
          break;
        case RIGHT_TO_LEFT:
          result.insert(offset, kid.toString(childIndent));
          break;
        case TOP_TO_BOTTOM:
          result.append(kid.toString(childIndent));
          break;
        case BOTTOM_TO_TOP:
          result.insert(offset, kid.toString(childIndent));
          break;
      }
    }

    return result.toString();
  }

  /**
   * Grows this box by diff, records it in stretchedViews, then passes the stretch to its children.
   */
  public void stretchVertically(final Set<ParentedView> stretchedViews, final int diff, final HashMap<ImageView, ImageDimensionHandler> images)
  {
    setSize(getWidth(), getHeight() + diff);

    stretchedViews.add(this);

    stretchChildrenVertically(stretchedViews, diff, images);
  }

  public void stretchChildrenVertically(final Set<ParentedView> stretchedViews, final int diff, final HashMap<ImageView, ImageDimensionHandler> images)
  {
    // In horizontal boxes every box child spans the height and is stretched. In vertical boxes
    // only the bottom-most child grows, which is the last child for TOP_TO_BOTTOM and the first
    // for BOTTOM_TO_TOP. Non-box children are not resized.
    switch (mDirection)
    {
      case LEFT_TO_RIGHT:
      case RIGHT_TO_LEFT:
      {
        int count = getChildCount();

        for (int i = 0; i < count; i++)
        {
          final C kid = getChild(i);

          if (kid instanceof BoxView<?>)
          {
            ((BoxView<?>) kid).stretchVertically(stretchedViews, diff, images);
          }
        }
      }
      break;

      case TOP_TO_BOTTOM:
        // Check the last child-view
        final C last = getLastChild();

        if (last instanceof BoxView<?>)
        {
          ((BoxView<?>) last).stretchVertically(stretchedViews, diff, images);
        }
      break;

      case BOTTOM_TO_TOP:
        // check the first child-view
        final C first = getFirstChild();

        if (first instanceof BoxView<?>)
        {
          ((BoxView<?>) first).stretchVertically(stretchedViews, diff, images);
        }
      break;
    }
  }

  /**
   * Return the initial point if no children are available.
   */
  public Point getContentSize()
  {
    // Starts from the initial point and folds in each child through getMaxBottomPosition, so an
    // empty box returns that point.
    Point maxBottomRightPos = PartialFormatterFactory.createInitialPoint();
    for (int i = 0; i < getChildCount(); i++)
    {
      final ParentedView v = getChild(i);
      maxBottomRightPos = FormatterUtils.getMaxBottomPosition(maxBottomRightPos, v);
    }
    return maxBottomRightPos;
  }

  public DimensionsContainer getInitialDimensions()
  {
    // Asks the enclosing box, which repeats upward; a box whose parent is not a box returns null
    // here.
    final ParentedView parent = getParent();
    if (parent instanceof BoxView<?>)
    {
      return ((BoxView<?>) parent).getInitialDimensions();
    }
    return null;
  }

  @Override
  public boolean isBox()
  {
    return true;
  }

  public void trimHeightToContent()
  {
    // The new height is the largest child bottom (top plus height), or 0 with no children; the
    // width stays unchanged.
    int height = 0;
    int count = getChildCount();
    for (int i = 0; i < count; i++)
    {
      final C c = getChild(i);
      int y = c.getTop() + c.getHeight();
      if (y > height)
      {
        height = y;
      }
    }

    setSize(getWidth(), height);
  }

  public boolean isRtl()
  {
    switch (getDirection())
    {
      case LEFT_TO_RIGHT:
        break;
      case RIGHT_TO_LEFT:
        return true;

      // Vertical boxes take their direction from the first child that is a box, checked
      // recursively. LEFT_TO_RIGHT or no box child gives false.
      case TOP_TO_BOTTOM:
      case BOTTOM_TO_TOP:
      {
        final int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
          final C c = getChild(i);
          if (c instanceof BoxView)
          {
            return ((BoxView) c).isRtl();
          }
        }
      }
      break;
    }
    return false;
  }
}
