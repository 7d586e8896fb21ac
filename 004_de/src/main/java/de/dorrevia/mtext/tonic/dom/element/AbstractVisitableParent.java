/*
 * Base for tree elements that keep a parent reference and a DefaultElementList of children. Its
 * Builder gives the new instance its parent at once and, on initialize, inserts it into that
 * parent at a chosen index or at the end. UndeleteImpl keeps a prefilled builder and the parent's
 * TreePosition, so a removed element can be rebuilt and relinked inside a given dom. accept drives
 * the visitor protocol of startVisit, visitChildren and endVisit, repeating while endVisit returns
 * LOOP, and MoveChildOperation reorders children undoably.
 */
package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public abstract class AbstractVisitableParent<P extends Element, C extends Element> implements
  Element<P, C>
{
  private P mParent;
  private final DefaultElementList<C> mChildren;

  public static abstract class UndeleteImpl<T extends AbstractVisitableParent, B extends Builder>
    implements Undelete<T>
  {
    private TreePosition mParentPosition;

    protected final B mBuilder;

    /**
     * The parent position and the builder contents are captured now, from the state at
     * construction.
     */
    protected UndeleteImpl(T instance, Element parent)
    {
      mParentPosition = new TreePosition(parent);
      mBuilder = createBuilder();
      initializeBuilder(instance, mBuilder);
    }

    protected TreePosition getParent()
    {
      return mParentPosition;
    }

    /**
     * With a null dom the element is built, but its parent is left as the builder set it.
     */
    @Override
    public T create(Element dom)
    {
      T element = (T)mBuilder.build();
      if (dom != null)
      {
        updateParent(element, mParentPosition.resolve(dom));
      }
      return element;
    }

    protected abstract B createBuilder();

    protected abstract void initializeBuilder(T instance, B builder);

    protected void reinitializeBuilder(T instance, B builder)
    {
      initializeBuilder(instance, builder);
    }

    void setParent(TreePosition parent)
    {
      mParentPosition = parent;
    }

    protected void updateParent(AbstractVisitableParent instance, Element parent)
    {
      instance.setParent(parent);
    }
  }

  public static abstract class Builder<T extends AbstractVisitableParent, B extends Builder,
    P extends Element> extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<T>
  {
    protected P mParent;
    /**
     * -1 means append at the end of the parent's children; setParent can choose an index instead.
     */
    protected int mChildIndex = -1;

    protected Builder(P parent)
    {
      mParent = parent;

      // The instance knows its parent from the start, before it is added to the parent's child
      // list.
      getBuiltInstance().setParent(parent);
    }

    public B copyFrom(T instanceToCopy)
    {
      // Each child is cloned with the instance under construction as its parent; nothing is added
      // to the child list directly here.
      for (Object child: instanceToCopy.getChildren())
      {
        ((AbstractVisitableParent)child).clone((Element)getBuiltInstance());
      }
      return (B)this;
    }

    @Override
    protected void initialize(T builtInstance)
    {
      super.initialize(builtInstance);
      addToParent(builtInstance);
    }

    public void addToParent(T builtInstance)
    {
      // Only parents that are AbstractVisitableParent get the child inserted. For any other parent
      // the instance keeps the parent set in the constructor but is added to no child list.
      if (mParent instanceof AbstractVisitableParent)
      {
        if (mChildIndex > -1)
        {
          ((AbstractVisitableParent)mParent).addChild(builtInstance, mChildIndex);
        }
        else
        {
          ((AbstractVisitableParent)mParent).addChild(builtInstance);
        }
        builtInstance.setParent(mParent);
      }
    }

    public void setParent(P parent, int childIndex)
    {
      mParent = parent;
      mChildIndex = childIndex;
    }
  }

  public AbstractVisitableParent(P parent, DefaultElementList<C> children)
  {
    mParent = parent;
    mChildren = children;
  }

  @Override
  public P getParent()
  {
    return mParent;
  }

  @Override
  public int getChildElementIndex(Element child)
  {
    try
    {
      return mChildren.indexOf((C) child);
    }
    catch (ClassCastException e)
    {
      return -1;
    }
  }

  /**
   * Preceding returns index - 1, which is -1 for the first child. Following checks bounds: with
   * three children, the child at 2 gives 3, which is not below 3, so the result is -1.
   */
  @Override
  public int getSiblingElementIndex(Element child, boolean preceding)
  {
    int index = getChildElementIndex(child);
    if (index == -1)
    {
      return -1;
    }
    if (preceding)
    {
      return index - 1;
    }
    if (index + 1 < getChildCount())
    {
      return index + 1;
    }
    return -1;
  }

  @Override
  public Element resolveChildElement(int index)
  {
    return mChildren.get(index);
  }

  @Override
  public ElementList<C> getChildren()
  {
    return mChildren;
  }

  public int getChildCount()
  {
    return mChildren.size();
  }

  protected void setParent(P parent)
  {
    mParent = parent;
  }

  protected void addChild(C child)
  {
    mChildren.add(child);
  }

  protected void addChild(C child, int index)
  {
    mChildren.add(index, child);
  }

  /**
   * Goes through removeChild(C) so the child's aboutToRemove hook runs before it leaves the list.
   */
  protected C removeChild(int index)
  {
    C child = mChildren.get(index);
    removeChild(child);
    return child;
  }

  /**
   * Hook that runs before this element is removed from its parent; it does nothing by default.
   */
  protected void aboutToRemove()
  {
  }

  protected void removeChild(C child)
  {
    ((AbstractVisitableParent)child).aboutToRemove();
    mChildren.remove(child);
  }

  /**
   * Notifies each child first, then clears the backing list directly.
   */
  protected void clearChildren()
  {
    for (C child: mChildren.getList())
    {
      if (child instanceof AbstractVisitableParent)
      {
        ((AbstractVisitableParent)child).aboutToRemove();
      }
    }
    mChildren.getList().clear();
  }

  /**
   * toIndex counts after the removal. Example: moving 0 to 2 in [a,b,c] removes a to give [b,c],
   * then inserts at 2 to give [b,c,a]. Moving 2 to 0 restores [a,b,c], which is why swapping the
   * indexes undoes the move.
   */
  protected void moveChild(int fromIndex, int toIndex)
  {
    C child = mChildren.remove(fromIndex);
    mChildren.add(toIndex, child);
  }

  /**
   * Returns null when both indexes are equal, so callers must allow for no operation.
   */
  public Operation moveChildElement(int fromIndex, int toIndex)
  {
    if (fromIndex == toIndex)
    {
      return null;
    }
    return new MoveChildOperation(new TreePosition(this), fromIndex, toIndex);
  }

  /**
   * Asks each ancestor in turn and returns null at an element without a parent, unless a subclass
   * supplies its own.
   */
  public PartInstanceIndex getPartInstanceIndex()
  {
    if (mParent != null)
    {
      return ((AbstractVisitableParent)mParent).getPartInstanceIndex();
    }
    return null;
  }

  @Override
  public abstract DOMVisitorResult startVisit(DOMVisitor visitor, Map userData)
    throws DOMVisitorException;

  @Override
  public abstract DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult result)
    throws DOMVisitorException;

  /**
   * Pre-order: this element first, then each child's subtree in list order.
   */
  @Override
  public void traverse(Consumer visitor)
  {
    visitor.accept(this);
    if (mChildren != null)
    {
      for (Element child: mChildren)
      {
        child.traverse(visitor);
      }
    }
  }

  @Override
  public DOMVisitorResult accept(DOMVisitor visitor, Map userData) throws DOMVisitorException
  {
    DOMVisitorResult result = DOMVisitorResult.CONTINUE;
    Throwable throwable = null;
    // the element is visited again as long as endVisit requests a loop
    do
    {
      try
      {
        result = startVisit(visitor, userData);
        // An abort returns at once, but the finally block still calls endVisit, and its result is
        // then discarded.
        if (DOMVisitorResult.ABORT.equals(result))
        {
          return DOMVisitorResult.ABORT;
        }
        if (!DOMVisitorResult.SKIP_CHILDREN.equals(result))
        {
          result = visitChildren(visitor, userData);
          if (DOMVisitorResult.ABORT.equals(result))
          {
            return DOMVisitorResult.ABORT;
          }
        }
        // After a normal visit endVisit sees CONTINUE, also when the children were skipped.
        result = DOMVisitorResult.CONTINUE;
      }
      catch (DOMVisitorException dve)
      {
        // When the exception is element-related it is handled globally and endVisit runs with the
        // last result; any other exception is rethrown.
        handleDOMVisitorException(dve);
      }
      catch (Throwable t)
      {
        // Remembered so that if endVisit also throws, this first failure is attached to the new
        // exception as suppressed.
        throwable = t;
        throw t;
      }
      finally
      {
        try
        {
          result = endVisit(visitor, result);
        }
        catch (Throwable t)
        {
          if (throwable != null && throwable != t)
          {
            t.addSuppressed(throwable);
          }
          throw t;
        }
      }
    }
    while (result == DOMVisitorResult.LOOP);
    return result;
  }

  @Override
  public void skipDynamicPartRefChildren(DOMVisitor visitor)
  {
    ElementList<Element> children = (ElementList<Element>)getChildren();
    int endIndex = visitor.getChildrenEndIndex(this);
    int inc = visitor.getChildrenVisitingIncrement(this);
    // The loop stops only when i equals endIndex exactly, so the visitor's start, end and
    // increment must line up, for example size - 1, -1 and -1 for a backward walk.
    for (int i = visitor.getChildrenStartIndex(this); i != endIndex; i += inc)
    {
      Element child = children.get(i);
      child.skipDynamicPartRefChildren(visitor);
    }
  }

  public DOMVisitorResult visitChildren(DOMVisitor visitor, Map userData) throws
    DOMVisitorException
  {
    ElementList<Element> children = (ElementList<Element>)getChildren();
    // When the visitor walks a second tree in step, child i here is paired with child i of the
    // parallel element.
    Element parallelElement = visitor.getCurrentParallelElement();
    ElementList<Element> parallelChildren = null;
    if (parallelElement != null)
    {
      parallelChildren = parallelElement.getChildren();
    }
    int endIndex = visitor.getChildrenEndIndex(this);
    int inc = visitor.getChildrenVisitingIncrement(this);
    for (int i = visitor.getChildrenStartIndex(this); i != endIndex; i += inc)
    {
      Element child = children.get(i);
      DOMVisitorResult result = DOMVisitorResult.CONTINUE;
      if (parallelChildren != null)
      {
        // A parallel element with fewer children pairs the remaining children with null.
        if (i < parallelChildren.size())
        {
          visitor.pushCurrentParallelElement(parallelChildren.get(i));
        }
        else
        {
          visitor.pushCurrentParallelElement(null);
        }
      }
      try
      {
        result = child.accept(visitor, userData);
      }
      finally
      {
        // Popping in finally keeps the visitor's parallel stack balanced even when a child throws.
        if (parallelChildren != null)
        {
          visitor.popCurrentParallelElement();
        }
      }
      if (DOMVisitorResult.ABORT.equals(result))
      {
        return DOMVisitorResult.ABORT;
      }
      // Stops the remaining siblings but lets the parent continue normally.
      if (DOMVisitorResult.SKIP_SIBLINGS.equals(result))
      {
        return DOMVisitorResult.CONTINUE;
      }
    }
    return DOMVisitorResult.CONTINUE;
  }

  protected void handleDOMVisitorException(DOMVisitorException dve) throws DOMVisitorException
  {
    // Walks the cause chain. If any cause is an ElementException, the whole exception goes to the
    // global handler and is swallowed; otherwise it is rethrown.
    Throwable t = dve;
    while (t != null)
    {
      if (t instanceof ElementException)
      {
        DOMVisitorException.globalHandler(dve);
        return;
      }
      t = t.getCause();
    }
    throw dve;
  }

  @Override
  public Root getRoot()
  {
    // Climbs the parent chain; a parentless element gives null unless a subclass overrides this.
    if (mParent != null)
    {
      return mParent.getRoot();
    }
    return null;
  }

  @Override
  public void getParts(List<AbstractPart> childrenList)
  {
    // Parts are collected without descending into them and other children are searched
    // recursively, so parts nested inside a part are not listed.
    for (C child: getChildren())
    {
      if (child instanceof AbstractPart)
      {
        childrenList.add((AbstractPart)child);
      }
      else
      {
        child.getParts(childrenList);
      }
    }
  }

  /**
   * The copy builder receives the new parent, so the clone is linked under it rather than under
   * this element's parent.
   */
  public <T extends AbstractVisitableParent> T clone(P parent)
  {
    return (T)createCopyBuilder(parent).copyFrom(this).build();
  }

  protected abstract <T extends AbstractVisitableParent, B extends Builder> Builder<T, B, P>
    createCopyBuilder(P parent);

  protected static class MoveChildOperation extends AbstractOperation
  {
    private final int mFromIndex;
    private final int mToIndex;

    protected MoveChildOperation(TreePosition position, int fromIndex, int toIndex)
    {
      super(false, position);
      mFromIndex = fromIndex;
      mToIndex = toIndex;
    }

    @Override
    protected TreePosition doRedo(Element dom) throws OperationFailedException
    {
      // Redo moves fromIndex to toIndex, and undo moves it back with the indexes swapped, as
      // moveChild explains.
      return doMove(getPosition(), dom, mFromIndex, mToIndex);
    }

    @Override
    protected TreePosition doUndo(Element dom) throws OperationFailedException
    {
      return doMove(getPosition(), dom, mToIndex, mFromIndex);
    }

    protected TreePosition doMove(TreePosition parentPosition, Element dom, int fromIndex,
      int toIndex)
    {
      AbstractVisitableParent parent = (AbstractVisitableParent)parentPosition.resolve(dom);
      parent.moveChild(fromIndex, toIndex);
      setUsedExtensionDefinition(parent);
      // The returned position points at the moved child under its parent.
      return new TreePosition(parentPosition, toIndex);
    }
  }
}
