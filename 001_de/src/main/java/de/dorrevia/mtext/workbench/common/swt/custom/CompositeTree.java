package de.dorrevia.mtext.workbench.common.swt.custom;

import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.SharedScrolledComposite;

/**
 * A kind of tree composed of composites.. A tree node can any composite.
 */
public class CompositeTree extends Composite {

  /** Used for the items to store the item in its bound composite. */
  public static final String DATA_ITEM = "CompositeTree.Item";

  /** The border type of this tree; can be off, on for every visible node or one specific node. */
  public enum BorderType {

    /** No borders. */
    NOTHING,

    /** The current marked node is enclosed by a border. */
    ONE_ITEM,

    /** Every visible node is enclosed by a border. */
    ALL_ITEMS
  }

  /** The position of the border relative to the node composite. */
  public enum BorderPosition {

    /** Borders around the node composite. */
    OUTTER_ITEM,

    /** Border below the node composite, enclosing its list of child composites. */
    BOTTOM_RECTANGLE,

    /** Like variant BOTTOM_RECTANGLE, but drawn as a U without the top line. */
    BOTTOM_U
  }

  /**
   * A item is used to store all information about a node in the tree.
   */
  public class Item {

    /** The composite of the item that representes a node in the tree. */
    private Composite mComposite;

    /** The current nesting level of the node in the tree. */
    private int mLevel;

    /** The parent node of this node in the tree. */
    private Item mParent;

    /** All children of this node in the tree. */
    private List<Item> mChildren = new ArrayList<>();

    /** All children of this node in the tree in an unmodifiable list. */
    private List<Item> mChildrenPublic = Collections.unmodifiableList(mChildren);

    /** Flag for the expansion status of this node. */
    private boolean mExpanded;

    /** The current collapsed child nodes of this node in the tree. */
    private Set<Item> mCollapsedItems;

    /**
     * The controld used to calculate the bounds of this item. If not set the first child of this composite is take as
     * control.
     */
    private Control mBorderControl;

    /**
     * Returns the composite of this item that identifies the item as a node in the tree.
     * 
     * @return the composite of this item
     */
    public Composite getComposite() {
      return mComposite;
    }

    /**
     * Returns the current nesting level of this item in the tree. A root item has a level of 0.
     * 
     * @return the current nesting level of this item in the tree
     */
    public int getLevel() {
      return mLevel;
    }

    /** Returns the parent node of this node in the tree. */
    public Item getParent() {
      return mParent;
    }

    /**
     * Returns an unmodifiable list of all children of this node in the tree.
     * 
     * @return the children of this node
     */
    public List<Item> getChildren() {
      return mChildrenPublic;
    }

    private GridData getLayoutData() {
      return (GridData) mComposite.getLayoutData();
    }

    /**
     * Moves this item above the passed item into the same parent as the passed item. The passed item may be in another
     * parent.
     * 
     * @param item the item above this item will moved to
     */
    public void moveAbove(Item item) {
      // This item is removed first so that indexOf is measured in the list without it when both
      // items share a parent.
      List<Item> parentChildren = mParent != null ? mParent.mChildren : mRootItems;
      Item itemParent = item.getParent();
      List<Item> itemParentChildren = itemParent != null ? itemParent.mChildren : mRootItems;
      parentChildren.remove(this);
      int indexOf = itemParentChildren.indexOf(item);
      Composite itemComposite = item.getComposite();
      // This moves only this item's own composite, and the level is updated only on this item.
      getComposite().moveAbove(itemComposite);
      itemParentChildren.add(indexOf, this);
      mParent = itemParent;
      setLevel(item.mLevel);
    }

    /**
     * Moves this item to the given index in its parent. If the index is lower than the current index of this item in
     * its parent this item will moved upwards. Otherwise it will moved downwards.
     * 
     * @param targetIndex the index in the parent this item is moved to
     */
    public void moveToParentIndex(int targetIndex) {
      // A targetIndex outside 0..size-1 does nothing. For siblings A,B,C, moving A to 1 places A's
      // composite above C and moves list entry 0 to index 1, giving B,A,C.
      Item itemParent = getParent();
      List<Item> itemParentChildren = itemParent != null ? itemParent.mChildren : mRootItems;
      int itemIndex = itemParentChildren.indexOf(this);
      if (targetIndex >= 0 && targetIndex < itemParentChildren.size() - 1) {
        Item targetItem;
        if (itemIndex < targetIndex) {
          targetItem = itemParentChildren.get(targetIndex + 1);
        } else {
          targetItem = itemParentChildren.get(targetIndex);
        }
        moveWithChildren(targetItem, false);
      } else if (targetIndex == itemParentChildren.size() - 1) {
        Item targetItem = itemParentChildren.get(targetIndex);
        targetItem = targetItem.getLastChild();
        moveWithChildren(targetItem, true);
      } else {
        return;
      }
      itemParentChildren.add(targetIndex, itemParentChildren.remove(itemIndex));
      mMainComposite.layout(true);
    }

    /**
     * Children follow their parent's composite. When moving below, children are moved right below
     * this item in reverse order, so each earlier child ends up before the later ones. When moving
     * above, they are moved in forward order above the same target.
     */
    private void moveWithChildren(Item targetItem, boolean below) {
      Composite targetComposite = targetItem.getComposite();
      if (below) {
        getComposite().moveBelow(targetComposite);
        targetItem = this;
        for (int i = mChildren.size() - 1; i >= 0; i--) {
          Item item = mChildren.get(i);
          item.moveWithChildren(targetItem, below);
        }
      } else {
        getComposite().moveAbove(targetComposite);
        for (Item item : mChildren) {
          item.moveWithChildren(targetItem, below);
        }
      }
    }

    private void setLevel(int level) {
      mLevel = level;
      // For example, level 2 with the default indent of 15 gives a horizontal indent of 30 pixels.
      getLayoutData().horizontalIndent = mLevel * getLevelIndent();
    }

    /**
     * Returns the last child of this item in the tree.
     * 
     * @return the last child of this item in the tree or this item, if it haven't no children.
     */
    public Item getLastChild() {
      if (getChildren().isEmpty()) {
        return this;
      }
      return getChildren().get(getChildren().size() - 1).getLastChild();
    }

    /** Returns true, if this item is expanded and has no collapsed child nodes. */
    protected boolean isExpanded() {
      if (mExpanded && mCollapsedItems == null) {
        return true;
      }
      return false;
    }

    public Control getBorderControl() {
      return mBorderControl;
    }

    public void setBorderControl(Control borderControl) {
      this.mBorderControl = borderControl;
    }
  }

  /** Identifies a composite of an items (of its direct children) as item of this tree. */
  private final Map<Composite, Item> mCompositeItems = new HashMap<>();

  /** All items of the tree. */
  private final Set<Item> mItems = new HashSet<>();

  /** Indent of levels. */
  private int mLevelIndent = 15;

  /** If available the form toolkit used for creating the underlying composites of the nodes. */
  private FormToolkit mFormToolkit;

  /** Borderpainting. */
  private BorderType mBorderType;

  /** Current marked item when BoarderType is set to ONE_ITEM. */
  private Item mBorderedItem = null;
  private BorderPosition mBorderPosition;
  private Color mBorderColor;
  private Composite mMainComposite;

  private List<Item> mRootItems = new ArrayList<>();

  private final Item mRootItem = new Item();

  public CompositeTree(final Composite parent, final int style) {
    this(parent, style, null);
  }

  public CompositeTree(final Composite parent, final int style, final FormToolkit formToolkit) {
    super(parent, style);
    mFormToolkit = formToolkit;
    if (formToolkit != null) {
      formToolkit.adapt(this);
    }

    GridLayout gridLayoutTree = GridLayoutFactory.swtDefaults().create();
    SWTUtils.resetMarginsGridLayout(gridLayoutTree);
    setLayout(gridLayoutTree);
    if (mFormToolkit != null) {
      mFormToolkit.adapt(this);
      mMainComposite = mFormToolkit.createComposite(this, SWT.DOUBLE_BUFFERED);
    } else {
      mMainComposite = new Composite(this, SWT.DOUBLE_BUFFERED);
    }
    GridLayout mainGridLayout = GridLayoutFactory.swtDefaults().create();
    mainGridLayout.numColumns = 1;
    mainGridLayout.makeColumnsEqualWidth = false;
    SWTUtils.resetMarginsGridLayout(mainGridLayout);
    mMainComposite.setLayout(mainGridLayout);
    GridData gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
    gridData.horizontalIndent = 0;
    mMainComposite.setLayoutData(gridData);
    mBorderPosition = BorderPosition.OUTTER_ITEM;

    // This must come after mMainComposite has its GridLayout, because onChangeBorderSettings casts
    // that layout.
    setBorderType(BorderType.NOTHING);
    PaintListener paintListener = new PaintListener() {

      @Override
      public void paintControl(PaintEvent e) {
        if (mBorderType == BorderType.NOTHING) {
          return;
        }
        if (mBorderedItem == null && mBorderType == BorderType.ONE_ITEM) {
          return;
        }
        // The drawing is deferred until after the current paint event has been handled. It
        // therefore re-checks disposal, because the tree may be gone by the time the runnable
        // runs.
        Display.getCurrent().asyncExec(new Runnable() {
          @Override
          public void run() {
            if (mMainComposite == null || mMainComposite.isDisposed()) {
              return;
            }
            if (mBorderType == BorderType.ALL_ITEMS) {
              paintBorders(mRootItems);
            } else if (mBorderType == BorderType.ONE_ITEM && mBorderedItem != null) {
              paintBorder(mBorderedItem);
            }
          }
        });
      }
    };
    // Lines are drawn with a GC on mMainComposite. They are only visible in the 1-pixel margins
    // and spacing that onChangeBorderSettings leaves free between item composites.
    mMainComposite.addPaintListener(paintListener);
    mMainComposite.addDisposeListener((e) -> {
      mMainComposite.removePaintListener(paintListener);
    });
    mRootItem.mComposite = mMainComposite;
    mRootItem.mLevel = -1;

  }

  /**
   * Walks only the expanded part of the tree. A child list is entered only when its item is
   * expanded and none of its descendants was hidden by a collapse.
   */
  private void paintBorders(List<CompositeTree.Item> items) {
    for (Item item : items) {
      boolean valid = true;
      Item parent = item.getParent();
      while (parent != null) {
        if (!parent.isExpanded()) {
          valid = false;
          break;
        }
        parent = parent.getParent();
      }
      if (!valid) {
        continue;
      }
      paintBorder(item);
      if (item.isExpanded()) {
        paintBorders(item.getChildren());
      }
    }
  }

  private void paintBorder(Item item) {
    Item parent = item.getParent();
    while (parent != null) {
      if (!parent.isExpanded()) {
        return;
      }
      parent = parent.getParent();
    }
    final GC graphics = new GC(mMainComposite);
    try {
      graphics.setForeground(getBorderColor());
      Rectangle bounds = calculateBorderBounds(item);
      if (bounds == null) {
        return;
      }
      if (getBorderPosition() == BorderPosition.BOTTOM_U) {
        // drawLine includes both end points, so subtracting 1 keeps the U inside the width and
        // height of the bounds.
        int y2 = bounds.y + bounds.height - 1;
        int x2 = bounds.x + bounds.width - 1;
        graphics.drawLine(bounds.x, bounds.y, bounds.x, y2);
        graphics.drawLine(bounds.x, y2, x2, y2);
        graphics.drawLine(x2, y2, x2, bounds.y);
      } else {
        graphics.drawRectangle(bounds.x, bounds.y, bounds.width, bounds.height);
      }
    } finally {
      graphics.dispose();
    }
  }

  private Rectangle calculateBorderBounds(Item item) {
    Composite composite = item.getComposite();
    if (composite.isDisposed()) {
      return null;
    }
    Rectangle result = new Rectangle(0, 0, 0, 0);
    CompositeTree.BorderPosition borderPosition = getBorderPosition();
    if (borderPosition == BorderPosition.OUTTER_ITEM) {
      // The rectangle lies one pixel outside the composite on every side. For bounds
      // (10,20,100,30) the result is (9,19,101,31), which puts the lines at x 9 and 110 and at y
      // 19 and 50.
      Rectangle bounds = composite.getBounds();
      result.x = bounds.x - 1;
      result.y = bounds.y - 1;
      result.width = (bounds.width + 1);
      // An expanded item's border also encloses its subtree. It reaches down to the last visible
      // descendant, found by following last children until an item has none or is not fully
      // expanded.
      if (item.isExpanded()) {
        Item masterItem = item;
        Item bottomItem = item;
        while (masterItem != null) {
          if (!masterItem.isExpanded()) {
            bottomItem = masterItem;
            break;
          }
          List<Item> children = masterItem.getChildren();
          if (children == null || children.isEmpty()) {
            bottomItem = masterItem;
            break;
          }
          masterItem = children.get(children.size() - 1);
        }
        Rectangle bottomBounds = bottomItem.getComposite().getBounds();
        result.height = bottomBounds.y + bottomBounds.height - bounds.y + 1;
      } else {
        result.height = bounds.height + 1;
      }
    } else if (borderPosition == BorderPosition.BOTTOM_RECTANGLE || borderPosition == BorderPosition.BOTTOM_U) {
      // The bottom variants draw nothing for a leaf.
      List<Item> itemChildren = item.getChildren();
      if (itemChildren == null || itemChildren.isEmpty()) {
        return null;
      }
      Rectangle bounds = composite.getBounds();
      Control borderControl = item.getBorderControl();
      // Without a border control, the composite must have at least one child control, otherwise
      // indexing fails. The left edge of the border is aligned with that control, measured in
      // mMainComposite coordinates.
      Control child = borderControl != null ? borderControl : composite.getChildren()[0];
      int leftDiference = SWTUtils.calcLeftDiference(mMainComposite, child);
      result.x = leftDiference;
      result.y = bounds.y + bounds.height;
      result.width = bounds.x + bounds.width - result.x;
      if (item.isExpanded()) {
        Item masterItem = item;
        Item bottomItem = item;
        while (masterItem != null) {
          if (!masterItem.isExpanded()) {
            bottomItem = masterItem;
            break;
          }
          List<Item> children = masterItem.getChildren();
          if (children == null || children.isEmpty()) {
            bottomItem = masterItem;
            break;
          }
          masterItem = children.get(children.size() - 1);
        }
        Rectangle bottomBounds = bottomItem.getComposite().getBounds();
        result.height = bottomBounds.y + bottomBounds.height - result.y + 1;
      } else {
        // A collapsed item gets a one-pixel-high border directly below its composite.
        result.height = 1;
      }
    } else {
      return null;
    }
    return result;
  }

  /**
   * Creates a item with the style at the end of the passed parent node.
   * 
   * @param parent
   *          the parent node or null for a root node
   * @param style
   *          the style for a new composite
   * 
   * @return the new item
   */
  public Item createItem(Item parent, int style) {
    return createItem(parent, style, -1);
  }

  public Item createItem(Item parent, int style, int index) {
    // The parent must belong to this tree. Null means a new root item.
    if (parent != null && !mItems.contains(parent)) {
      throw new RuntimeException();
    }
    Composite composite;
    if (mFormToolkit != null) {
      composite = mFormToolkit.createComposite(mMainComposite, style);
    } else {
      composite = new Composite(mMainComposite, style);
    }
    GridLayout gridLayout = new GridLayout();
    SWTUtils.resetMarginsGridLayout(gridLayout);
    gridLayout.horizontalSpacing = 0;
    gridLayout.verticalSpacing = 0;
    composite.setLayout(gridLayout);
    GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
    composite.setLayoutData(gridData);
    Item item = new Item();
    item.mParent = parent;
    item.mComposite = composite;
    item.mExpanded = true;

    // The new composite is placed in sibling order so that it follows the correct subtree. A first
    // child goes directly below its parent. An appended child goes below the deepest last
    // descendant of the current last child, i.e. after that child's whole subtree.
    if (parent != null) {
      item.setLevel(parent.mLevel + 1);
      for (Item ancestor = parent; ancestor != null; ancestor = ancestor.mParent) {
        if (ancestor.mCollapsedItems != null) {
          collapseChild(ancestor, item);
          break;
        }
      }
      if (parent.mChildren.isEmpty()) {
        Control refComposite = parent.getComposite();
        composite.moveBelow(refComposite);
        parent.mChildren.add(item);
      } else {
        // An index outside 0..size-1, including the default -1, appends.
        if (index >= 0 && index < parent.mChildren.size()) {
          Control refComposite = parent.mChildren.get(index).getComposite();
          composite.moveAbove(refComposite);
          parent.mChildren.add(index, item);
        } else {
          Item lastChild = parent.mChildren.get(parent.mChildren.size() - 1);
          Item lastDeepChild = lastChild.getLastChild();
          Control refComposite = lastDeepChild.getComposite();
          composite.moveBelow(refComposite);
          parent.mChildren.add(item);
        }
      }
    } else {
      item.setLevel(0);
      if (index >= 0 && index < mRootItems.size()) {
        Control refComposite = mRootItems.get(index).getComposite();
        composite.moveAbove(refComposite);
        mRootItems.add(index, item);
      } else {
        // A newly created composite is already the last child of mMainComposite, so an appended
        // root needs no move.
        mRootItems.add(item);
      }
    }
    mItems.add(item);
    mCompositeItems.put(composite, item);
    composite.setData(DATA_ITEM, item);

    return item;
  }

  /**
   * Removes the passed item and all its children.
   * 
   * @param item
   *          an item of this tree, other items has no effect in the tree.
   */
  public void removeItem(Item item) {
    // Removing an item that is not in the tree, including removing one a second time, throws.
    if (!mItems.contains(item)) {
      throw new RuntimeException();
    }
    removeChildren(item);
    Composite composite = item.getComposite();
    Item parent = item.getParent();
    if (parent != null) {
      parent.mChildren.remove(item);
    } else {
      mRootItems.remove(item);
    }
    mItems.remove(item);
    mCompositeItems.remove(composite);
    composite.dispose();
  }

  /**
   * Removes all children of the passed item, but not the item.
   * 
   * @param item
   *          a item of this tree
   */
  private void removeChildren(Item item) {
    // Iterates over a copy, because removeItem removes each child from this same list. Children
    // are removed depth-first before the item's own composite is disposed.
    Item[] children = item.getChildren().toArray(new Item[0]);
    for (Item child : children) {
      removeItem(child);
    }
  }

  /**
   * Only an item that is itself displayed can be collapsed or expanded. Items excluded by an
   * ancestor's collapse are ignored, as are already collapsed items.
   */
  public void collapse(Item item) {
    if (item.mCollapsedItems != null) {
      return;
    }
    GridData layoutData = item.getLayoutData();
    if (layoutData.exclude) {
      return;
    }
    item.mCollapsedItems = new HashSet<>();
    collapseChildren(item, item);
    item.mExpanded = false;
    onChangeExpanded();
  }

  private void collapseChildren(Item collapsedItem, Item parent) {
    List<Item> children = parent.getChildren();
    for (Item child : children) {
      collapseChild(collapsedItem, child);
    }
  }

  /**
   * mCollapsedItems records only the descendants that this collapse actually hid or excluded.
   * Subtrees already hidden by a nested collapse stay hidden when this item is expanded again.
   */
  private void collapseChild(Item collapsedItem, Item child) {
    Composite composite = child.getComposite();
    if (composite.getVisible()) {
      composite.setVisible(false);
      collapsedItem.mCollapsedItems.add(child);
    }
    GridData childLayoutData = child.getLayoutData();
    if (!childLayoutData.exclude) {
      childLayoutData.exclude = true;
      collapsedItem.mCollapsedItems.add(child);
    }
    collapsedItem.mExpanded = false;
    collapseChildren(collapsedItem, child);
  }

  /**
   * Restores exactly the items recorded by collapse. Redraw is suspended so the composites do not
   * repaint one by one.
   */
  public void expand(Item item) {
    if (item.mCollapsedItems == null) {
      return;
    }
    GridData layoutData = item.getLayoutData();
    if (layoutData.exclude) {
      return;
    }
    mMainComposite.setRedraw(false);
    try {
      Set<Item> collapsedItems = item.mCollapsedItems;
      for (Item child : collapsedItems) {
        if (child.getComposite().isDisposed()) {
          continue;
        }
        GridData childLayoutData = child.getLayoutData();
        childLayoutData.exclude = false;
        child.getComposite().setVisible(true);
      }
      item.mCollapsedItems = null;
      item.mExpanded = true;
      onChangeExpanded();
    } finally {
      mMainComposite.setRedraw(true);
    }
  }

  /**
   * Returns the item bound to the passed composite.
   * 
   * @param itemComposite
   *          a composite of this tree
   * @return the item bound to the passed composite or null, if it isn't an item composite of this tree
   * 
   * @see #DATA_ITEM
   */
  public Item getItem(Composite itemComposite) {
    return mCompositeItems.get(itemComposite);
  }

  /**
   * Retuns the data of the direct child of this layout's control the passed control is descendant of. Returns null, if
   * the passed composite isn't a child control of this layout's control.
   * 
   * @param control
   *          a descendand control
   * @return the data of the direct child the passed control is descendant of or null, if the passed composite isn't a
   *         child control of this layout's control
   * 
   * @see #DATA_ITEM
   */
  public Item findItem(Control control) {
    // Walks up from the control and returns the closest enclosing item composite. Returns null
    // once the walk leaves the tree's widgets.
    while (control != null) {
      Item item = mCompositeItems.get(control);
      if (item != null) {
        return item;
      }
      control = control.getParent();
    }
    return null;
  }

  public int getLevelIndent() {
    return mLevelIndent;
  }

  /**
   * Every item's indent is recomputed from its stored level.
   */
  public void setLevelIndent(int levelIndent) {
    mLevelIndent = levelIndent;
    Set<Item> keySet = mItems;
    for (Item item : keySet) {
      item.setLevel(item.mLevel);
    }
    layout(true, true);
  }

  /**
   * Returns the {@code CompositeTree} to which the control
   * belongs or {@code null} if the control has no {@code CompositeTree}
   * as one of its shell ancestors.
   * <p>
   * @param control {@code Control}
   * @return {@code CompositeTree} to which the control belongs or {@code null}
   */
  public static CompositeTree getOwnerCompositeTree(Control control) {
      while (control != null) {
          if (control instanceof CompositeTree) {
              return (CompositeTree) control;
          }
          control = control.getParent();
      }
      return null;
  }

  @Override
  public void setBackground(Color color) {
    // The color isn't passed to the sub composite automatically, so it is set manually.
    super.setBackground(color);
    // formToolkit.adapt(this) runs in the constructor before mMainComposite is created, so this
    // method can be called while it is still null.
    if (mMainComposite == null || mMainComposite.isDisposed() || mMainComposite == this) {
      return;
    }
    mMainComposite.setBackground(color);
  }

  /**
   * Returns a copy that holds the root items only.
   */
  public Item[] getItems() {
    return mRootItems.toArray(new Item[mRootItems.size()]);
  }

  public BorderType getBorderType() {
    return mBorderType;
  }

  public void setBorderType(BorderType borderType) {
    mBorderType = borderType;
    onChangeBorderSettings();
    repaintBorder();
  }

  /**
   * Border lines need the 1-pixel margins and spacing reserved here. OUTTER_ITEM needs them on
   * every side and between items. The bottom variants need only the right and bottom margins, for
   * the right and bottom edges of the rectangle.
   */
  private void onChangeBorderSettings() {
    GridLayout mainGridLayout = (GridLayout) mMainComposite.getLayout();
    if (mBorderType == BorderType.NOTHING) {
      mainGridLayout.verticalSpacing = 0;
      mainGridLayout.marginLeft = 0;
      mainGridLayout.marginRight = 0;
      mainGridLayout.marginWidth = 0;
      mainGridLayout.marginTop = 0;
      mainGridLayout.marginBottom = 0;
      mainGridLayout.marginHeight = 0;
    } else if (mBorderPosition == BorderPosition.OUTTER_ITEM) {
      mainGridLayout.verticalSpacing = 1;
      mainGridLayout.marginLeft = 1;
      mainGridLayout.marginRight = 1;
      mainGridLayout.marginWidth = 0;
      mainGridLayout.marginTop = 1;
      mainGridLayout.marginBottom = 1;
      mainGridLayout.marginHeight = 0;
    } else {
      mainGridLayout.verticalSpacing = 0;
      mainGridLayout.marginLeft = 0;
      mainGridLayout.marginRight = 1;
      mainGridLayout.marginWidth = 0;
      mainGridLayout.marginTop = 0;
      mainGridLayout.marginBottom = 1;
      mainGridLayout.marginHeight = 0;
    }
    mMainComposite.layout();
  }

  public BorderPosition getBorderPosition() {
    return mBorderPosition;
  }

  public void setBorderPosition(BorderPosition borderPosition) {
    mBorderPosition = borderPosition;
    onChangeBorderSettings();
    repaintBorder();
  }

  public Item getBorderedItem() {
    return mBorderedItem;
  }

  public void setBorderedItem(Item borderedItem) {
    mBorderedItem = borderedItem;
    repaintBorder();
  }

  public Color getBorderColor() {
    if (mBorderColor != null) {
      return mBorderColor;
    }
    if (mFormToolkit != null) {
      return mFormToolkit.getColors().getBorderColor();
    }
    return SystemColor.BLACK;
  }

  public void setBorderColor(Color borderColor) {
    mBorderColor = borderColor;
    repaintBorder();
  }

  private void repaintBorder() {
    mMainComposite.redraw();
  }

  private void onChangeExpanded() {
    reflow();
  }

  private void reflow() {
    reflow(mMainComposite);
  }

  /**
   * Redraw is disabled from the composite up to, but not including, the first
   * SharedScrolledComposite or Shell. The final loop walks the same path, so each setRedraw(false)
   * is paired with a setRedraw(true).
   */
  private void reflow(Composite composite) {
    Composite c = composite;
    // Disable all redraws from this to the composite who needs reflowing
    while (c != null) {
      c.setRedraw(false);
      c = c.getParent();
      if (c instanceof SharedScrolledComposite || c instanceof Shell) {
        break;
      }
    }

    // Reflow the composite
    try {
      c = composite;
      while (c != null) {
        c = c.getParent();
        // The nearest scrolled form recomputes its content size so that scrolling follows the
        // changed height. Without one, only the redraw toggling happens.
        if (c instanceof SharedScrolledComposite) {
          SharedScrolledComposite scrolledComposite = (SharedScrolledComposite) c;
          scrolledComposite.reflow(false);
          break;
        }
      }
    } finally {
      // Enable redraws again
      c = composite;
      while (c != null) {
        c.setRedraw(true);
        c = c.getParent();
        if (c instanceof SharedScrolledComposite || c instanceof Shell) {
          break;
        }
      }
    }
  }
}
