/*
 * ExtensionDef is a tree element that mirrors an Extension held by a PartRef, keeping a copy of
 * that extension's children. setExtension rebuilds the children by cloning either the extension or
 * the def that last changed it. While doing so it keeps the part instances of the old children and
 * copies local data from the matching parts of that last-changed def. Adding a child binds the def
 * to an extension, creating one on the nearest PartRef if needed, and changed() marks the
 * extension for reassignment. dissolve moves the children out and deletes the def, and the delete
 * and undelete helpers keep the extension's assigned and last-changed references in step.
 */
package de.dorrevia.mtext.tonic.dom.extensions;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.AbstractVisitableParent;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.ElementMoveOperator;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex.PartInstanceInfo;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;

import java.util.ArrayList;
import java.util.List;

public abstract class ExtensionDef<P extends Element, T extends Element, E extends ExtensionDef>
  extends AbstractElement<P, T, E>
  implements AbstractElement.DeleteOperationFactory
{
  /**
   * The extension this def mirrors. It stays null until setExtension, the builder or the first
   * addChild binds one.
   */
  protected Extension mExtension;

  /**
   * Tree node that, for each old child, records the part instances detached from it (for parts
   * only) and nodes for its own children. restoreOldInstances can then walk the new children in
   * the same shape by index.
   */
  private class PartInstanceInfoNode
  {
    private Element                 mElement;
    private List<PartInstanceInfo>  mInstanceInformations;
    private List<PartInstanceInfoNode> mChildren = new ArrayList<>();

    /**
     * For a part, instanceInformations is the list PartInstanceIndex.keepInstances returned for
     * it.
     */
    public PartInstanceInfoNode(AbstractPart part, List<PartInstanceInfo> instanceInformations)
    {
      mElement = part;
      mInstanceInformations = instanceInformations;
    }

    /**
     * A non-part element keeps a null instance list, which restoreOldInstances checks before
     * reassigning anything.
     */
    public PartInstanceInfoNode(Element element)
    {
      mElement = element;
    }

    public List<PartInstanceInfo> getInstanceInformations()
    {
      return mInstanceInformations;
    }

    public Element getElement()
    {
      return mElement;
    }

    /**
     * restoreOldInstances retargets the node from the old child to the new child at the same
     * index, so its recursion descends into the new tree.
     */
    public void setElement(Element element)
    {
      mElement = element;
    }

    public void addChild(PartInstanceInfoNode child)
    {
      mChildren.add(child);
    }

    public List<PartInstanceInfoNode> getChildren()
    {
      return mChildren;
    }
  }

  /**
   * Children are held in a DefaultElementList handed to the superclass.
   */
  protected ExtensionDef(P parent)
  {
    super(parent, new DefaultElementList<>());
  }

  public Extension getExtension()
  {
    return mExtension;
  }

  /**
   * Sets the extension to the ExtensionDef.
   * Throws an ExtensionException if the extension is not compatible with this ExtensionDef.
   */
  public void setExtension(Extension extension) throws Extension.ExtensionException
  {
    // The compatibility check runs before any state changes, so a rejected extension leaves this
    // def as it was.
    if (!isExtensionCompatible(extension))
      throw new Extension.ExtensionException(
        DOMMessagesService.Instance.get().extensionAssign_IncompatibleExtension(extension.getId(), extension.getClass().getSimpleName(), this.getClass().getSimpleName()),
        extension);

    // When this def is itself the extension's last-changed def, its children already hold the
    // current content and nothing is rebuilt.
    if (extension.getOriginalLastChangedExtensionDef() != this)
    {
      mExtension = extension;

      // The new children come from the last-changed def when one exists, otherwise from the
      // extension itself. For example, after a sibling def with the same extension was edited,
      // this def copies that sibling's children.
      boolean cloningExtensionDef = extension.getOriginalLastChangedExtensionDef() != null;
      Element parent = cloningExtensionDef ? extension.getOriginalLastChangedExtensionDef() : extension;

      // Collects the current PartInstance references of the extensionDef.
      PartInstanceInfoNode instanceInfoRoot = new PartInstanceInfoNode(this);
      // This must run before clearChildren, because the old children are the only route to their
      // part instances.
      collectOldInstances(instanceInfoRoot);

      // Construct the extensionDef children with the given extension instance.
      clearChildren();
      // Only AbstractVisitableParent children of the source are cloned into this def; others are
      // skipped.
      for (Object child: parent.getChildren())
      {
        if (child instanceof AbstractVisitableParent)
          ((AbstractVisitableParent)child).clone(this);
      }

      // Assign the collected part instances to the cloned parts and copy the local data nodes
      // of the last changed extensionDef into them.
      restoreOldInstances(instanceInfoRoot, extension.getOriginalLastChangedExtensionDef());

      // Called last so the assigned-def rule sees the fully rebuilt def.
      checkAssignedExtensionDef(extension);
    }
  }

  /**
   * Makes this def the extension's assigned def only when the extension has none yet and this def
   * is not nested inside an Extension. A null extension is ignored.
   */
  protected void checkAssignedExtensionDef(Extension extension)
  {
    if ((extension != null) && (extension.getOriginalAssignedExtensionDef() == null) &&
        !hasExtensionParent())
      extension.setAssignedExtensionDef(this);
  }

  /**
   * Climbs the parent chain to the root and reports whether any ancestor is an Extension.
   */
  private boolean hasExtensionParent()
  {
    Element current = this;
    while (current.getParent() != null)
    {
      if (current.getParent() instanceof Extension)
        return true;
      current = current.getParent();
    }
    return false;
  }

  /**
   * Collects all PartInstance references of the given element and his children recursively by creating node informations.
   */
  private void collectOldInstances(PartInstanceInfoNode parent)
  {
    // Parts record their kept instances and other elements get a node with no instance list. Each
    // node is then filled from that child's own children.
    parent.getElement().getChildren().forEach(c -> {
      PartInstanceInfoNode info = null;
      if (c instanceof AbstractPart)
      {
        info = new PartInstanceInfoNode((AbstractPart)c, PartInstanceIndex.keepInstances((AbstractPart)c));
        parent.addChild(info);
      }
      else if (c instanceof Element)
      {
        info = new PartInstanceInfoNode((Element)c);
        parent.addChild(info);
      }

      collectOldInstances(info);
    });
  }

  /**
   * Restores all PartInstance references in the element tree of the given node info recursively, starting at the root node info element.
   * The collected part instances are added to the corresponding new parts, and the local data nodes of the part instances
   * of the parallel element are copied into them.
   */
  private void restoreOldInstances(PartInstanceInfoNode parent, Element parallelElement)
  {
    // parallelElement is null when there is no last-changed def; then no local data nodes are
    // copied.
    ElementList<?> elementChildren = parent.getElement().getChildren();
    ElementList<?> parallelChildren = parallelElement != null ? parallelElement.getChildren() : null;
    List<PartInstanceInfoNode> instanceChildren = parent.getChildren();

    for (int i = 0; i < elementChildren.size(); i++)
    {
      Element child = (Element)elementChildren.get(i);
      // Old and new children are paired only by position: new child i receives the instances
      // collected from old child i.
      Element parallelChild = getParallelChild(parallelChildren, i);

      // New children past the number of collected old children have nothing to restore and are
      // skipped.
      if ((i >= instanceChildren.size()) )
       continue;

      if ((child instanceof AbstractPart) && (i < instanceChildren.size()))
      {
        // The child is a part, so its collected part instances are assigned to it again.
        List<PartInstanceInfo> instanceInformations = instanceChildren.get(i).getInstanceInformations();
        if (instanceInformations != null)
        {
          List<AbstractPartInstance> parallelInstances;
          // Parallel instances are paired with the collected ones by index. With 3 collected and 2
          // parallel instances, only the first two get copied local data nodes.
          if (parallelChild instanceof AbstractPart)
          {
            AbstractPart parallelPart = (AbstractPart)parallelChild;
            parallelInstances = (List<AbstractPartInstance>)(List<?>)parallelPart.getPartInstanceIndex().getPartInstanceList(parallelPart);
          }
          else
            parallelInstances = null;

          for (int instanceIndex = 0; instanceIndex < instanceInformations.size(); instanceIndex++)
          {
            PartInstanceInfo info = instanceInformations.get(instanceIndex);
            AbstractPartInstance<?> instance = info.getInstance();
            ElementList<AbstractPartInstance> childInstanceChildren = instance.getChildren();
            // The nested instances of each collected instance are detached from their parts before
            // the instance is reattached.
            resetPart(childInstanceChildren);

            if ((parallelInstances != null) && (instanceIndex < parallelInstances.size()))
            {
              AbstractPartInstance parallelInstance = parallelInstances.get(instanceIndex);
              instance.copyLocalDataNodesFrom(parallelInstance);
            }
          }
          // The whole collected list is reattached to the new part at once, after the local data
          // was copied.
          PartInstanceIndex.addInstances((AbstractPart)child, instanceInformations);
        }
      }
      // Retargeting the node lets the second loop below recurse into the new child's children.
      instanceChildren.get(i).setElement(child);
    }

    // Recurse into the children.
    for (int i = 0; i < elementChildren.size(); i++)
    {
      if (i < parent.getChildren().size())
        restoreOldInstances(parent.getChildren().get(i), getParallelChild(parallelChildren, i));
    }
  }

  /**
   * Detaches all nested part instances from their parts recursively.
   */
  private void resetPart(ElementList<AbstractPartInstance> childInstanceChildren)
  {
    for (AbstractPartInstance<?> childInstance: childInstanceChildren)
    {
      childInstance.setPart(null);
      resetPart(childInstance.getChildren());
    }
  }

  /**
   * Returns the parallel child at index i, or null when there is no parallel list or it has i or
   * fewer entries.
   */
  private Element getParallelChild(ElementList<?> parallelChildren, int i)
  {
    Element parallelChild;
    if ((parallelChildren != null) && (i < parallelChildren.size()))
      parallelChild = (Element)parallelChildren.get(i);
    else
      parallelChild = null;
    return parallelChild;
  }

  /**
   * setExtension throws an ExtensionException whenever this returns false.
   */
  protected abstract boolean isExtensionCompatible(Extension extension);

  public abstract boolean isChildCompatible(Object child);

  /**
   * Replaces a def by its children and returns the executed operations, the moves followed by the
   * delete. The def dissolved is the extension's last-changed def, or for a def nested in an
   * extension its assigned def, if that def is attached; otherwise it is this def.
   */
  public List<Operation> dissolve()
    throws OperationFailedException
  {
    List<Operation> operations = new ArrayList<>();
    ElementMoveOperator moveOperator = new ElementMoveOperator();

    ExtensionDef extensionDef = null;

    Extension extension = getExtension();
    if (extension != null)
    {
      extensionDef = extension.getOriginalLastChangedExtensionDef();
      if ((extensionDef == null) && hasExtensionParent())
        extensionDef = extension.getOriginalAssignedExtensionDef();
    }

    if ((extensionDef == null) || !extensionDef.isAttached())
      extensionDef = this;

    // The def's position is captured before any child moves, so every child is placed relative to
    // where the def was.
    TreePosition thisPosition = new TreePosition(extensionDef);

    ElementList<T> children = extensionDef.getChildren();
    // Children are handled from last to first, each placed relative to a fresh copy of the
    // captured position.
    for (int i = children.size() - 1; i >= 0; i--)
    {
      T child = children.get(i);
      if (child instanceof Element)
      {
        Operation moveElementOrAddOperation =
          moveOperator.moveElementOrAddAsSibling(new TreePosition(thisPosition), child);

        // The silent flag suppresses changed-element notifications and exists only on
        // AbstractOperation.
        if (moveElementOrAddOperation instanceof AbstractOperation)
          ((AbstractOperation)moveElementOrAddOperation).setSilentOnChangedElements(true);

        moveElementOrAddOperation.execute(child.getRoot());
        operations.add(moveElementOrAddOperation);
      }
    }

    // The delete is built after all children have left, so only the emptied def is removed.
    Operation deleteOperation = extensionDef.delete();
    if (deleteOperation instanceof AbstractOperation)
      ((AbstractOperation)deleteOperation).setSilentOnChangedElements(true);

    deleteOperation.execute(getRoot());
    operations.add(deleteOperation);

    return operations;
  }

  /**
   * Records this def as the extension's last-changed def and flags reassignment, so a later
   * setExtension on another def clones from this one.
   */
  public void changed()
  {
    if (mExtension != null)
    {
      mExtension.setLastChangedExtensionDef(this);
      mExtension.setReassignNeeded(true);
    }
  }

  /**
   * Acts only on a def that has an id but no extension. It looks up the extension with that id on
   * the nearest PartRef. If there is none, it creates one through the subclass, binds it,
   * registers it on the PartRef and marks the PartRef's enclosing def changed. An existing
   * extension with that id is not bound here.
   */
  private void ensureCorrespondingExtension()
  {
    if ((mExtension == null) && (mId != null))
    {
      PartRef extensionParent = findPartRefParent();
      if (extensionParent != null)
      {
        Extension extension = extensionParent.getExtension(getId());
        if (extension == null)
        {
          extension = getNewCorrespondingExtension(extensionParent);
          try
          {
            // The exception is dropped, and the new extension is still added to the PartRef even
            // if binding failed.
            setExtension(extension);
          }
          catch (Extension.ExtensionException e)
          {
            // ignore this situation
          }
          extensionParent.addExtension(extension);

          ExtensionDef parentExtensionDef = extensionParent.getExtensionDefParent(false);
          if (parentExtensionDef != null)
            parentExtensionDef.changed();
        }
      }
    }
  }

  /**
   * Climbs parents to the first PartRef. On meeting another ExtensionDef, it continues from the
   * parent of that def's extension's parent. A def without an extension ends the search with null.
   */
  protected PartRef findPartRefParent()
  {
    Element parent = getParent();
    while (parent != null)
    {
      if (parent instanceof PartRef)
        return (PartRef)parent;

      if (parent instanceof ExtensionDef)
      {
        if (((ExtensionDef)parent).getExtension() == null)
          return null;

        parent = ((ExtensionDef)parent).getExtension().getParent();
      }
      parent = parent.getParent();
    }
    return null;
  }

  /**
   * Adding a child first binds a corresponding extension, so the first edit of a def that has an
   * id links it to its PartRef.
   */
  protected void addChild(T child)
  {
    ensureCorrespondingExtension();
    super.addChild(child);
  }

  protected void addChild(T child, int index)
  {
    ensureCorrespondingExtension();
    super.addChild(child, index);
  }

  protected abstract Extension getNewCorrespondingExtension(PartRef parent);

  public ElementList<T> getChildren()
  {
    return super.getChildren();
  }

  // builder classes -----------------------------------------------------------------------------

  public abstract static class Builder<T extends ExtensionDef, B extends Builder, P extends Element>
    extends AbstractElement.Builder<T, B, P>
  {
    /**
     * Default id prefix. Ids generated from it always carry a number, as in Extension1,
     * Extension2.
     */
    private static final String EXTENSION_DEF_ID_PREFIX = "Extension";

    protected Builder(P parent)
    {
      super(parent);
    }

    /**
     * Sets the field directly, without the compatibility check and child rebuild that the instance
     * setExtension performs, then applies the assigned-def rule.
     */
    public ExtensionDef.Builder setExtension(Extension extension)
    {
      getBuiltInstance().mExtension = extension;
      getBuiltInstance().checkAssignedExtensionDef(extension);
      return this;
    }

    /**
     * Prefers the extension with the same id on the built instance's nearest PartRef, so a copy
     * binds to the extension at its new location. Otherwise it falls back to the given extension.
     */
    private Extension getCorrespondingExtension(Extension extension)
    {
      Extension ext = null;
      PartRef extensionParent = getBuiltInstance().findPartRefParent();
      if (extensionParent != null && extension != null)
        ext = extensionParent.getExtension(extension.getId());

      if (ext == null)
        ext = extension;

      return ext;
    }

    /**
     * Returns the first id built from the prefix that no extension definition of the nearest
     * PartRef or RootPart above parent uses; a null parent returns the prefix unchanged. A custom
     * prefix P that is free gives P, and if taken gives P1, then P2. The default prefix starts at
     * Extension1.
     */
    public static String generateNewId(Element parent, String prefix)
    {
      if (parent == null)
        return prefix;

      Element startElement = parent;

      // Walk up to the nearest part reference, otherwise to the root part.
      while (!((startElement instanceof RootPart) || (startElement instanceof PartRef)))
        startElement = startElement.getParent();

      // When the element reached is not an AbstractElement, null is returned.
      if (startElement instanceof AbstractElement)
      {
        List<ExtensionDef> extensionDefinitions = ((AbstractElement)startElement).getExtensionDefinitions();

        String newId;
        for (int i = 1; i <= Integer.MAX_VALUE; i++)
        {
          newId = prefix;
          // The plain prefix is used without a number if it is a custom prefix and still free.
          if (prefix.equals(Builder.EXTENSION_DEF_ID_PREFIX) || (i != 1) || isExtensionDefIdUsed(newId, extensionDefinitions))
            newId += String.valueOf(i);

          if (!isExtensionDefIdUsed(newId, extensionDefinitions))
            return newId;
        }
      }
      return null;
    }

    public static String generateNewId(Element parent)
    {
      return generateNewId(parent, EXTENSION_DEF_ID_PREFIX);
    }

    /**
     * Ids match by exact string equality against every definition.
     */
    private static boolean isExtensionDefIdUsed(String newId, List<ExtensionDef> extensionDefinitions)
    {
      for (ExtensionDef extensionDef: extensionDefinitions)
      {
        if (newId.equals(extensionDef.getId()))
          return true;
      }
      return false;
    }

    /**
     * After the element is copied, the extension is rebound to the one with the same id at the
     * builder's location.
     */
    public B setElement(T element)
    {
      B result = super.setElement(element);

      setExtension(getCorrespondingExtension(element.mExtension));

      return result;
    }

    public B copyFrom(T instanceToCopy)
    {
      super.copyFrom(instanceToCopy);
      return (B)this;
    }
  }

  /**
   * Rebuilds a deleted def with its old extension. The extension's last-changed and assigned
   * references are moved to the rebuilt instance only where they pointed at the deleted element.
   */
  public abstract static class ExtensionDefUndeleteImpl<T extends ExtensionDef, B extends ExtensionDef.Builder>
    extends AbstractElement.AbstractElementUndeleteImpl<T, B>
  {
    protected ExtensionDefUndeleteImpl(T element, Element parent)
    {
      super(element, parent);
    }

    protected void initializeBuilder(T element, B builder)
    {
      super.initializeBuilder(element, builder);

      Extension extension = element.getExtension();
      builder.setExtension(extension);

      if (extension != null)
      {
        if (extension.getLastChangedExtensionDef() == element)
          extension.setLastChangedExtensionDef((ExtensionDef)builder.getBuiltInstance());

        // Like the last-changed def, the assigned def is replaced only when it was this element.
        if (extension.getAssignedExtensionDef() == element)
          extension.setAssignedExtensionDef((ExtensionDef)builder.getBuiltInstance());
      }
    }
  }

  /**
   * Delete operation for defs that also unlinks them from their extension.
   */
  public static class DeleteExtensionDefOperation
    extends AbstractElement.DeleteOperation
  {
    private ExtensionDef extensionDef;

    protected DeleteExtensionDefOperation(TreePosition position, AbstractElement toDelete)
    {
      super(position, toDelete);

      // For a non-def element the field stays null, and doRedo then acts as the plain delete.
      if (toDelete instanceof ExtensionDef)
        extensionDef = (ExtensionDef)toDelete;
    }

    protected TreePosition doRedo(Element dom)
      throws OperationFailedException
    {
      // After the delete, clears the extension's last-changed and assigned defs so no removed def
      // stays referenced. Unless notifications are disabled, it then notifies the parent of the
      // extension's first original.
      TreePosition result = super.doRedo(dom);

      // Reset the extension assignment of the extension to its ExtensionDef.
      if (extensionDef != null)
      {
        Extension extension = extensionDef.getExtension();
        if (extension != null)
        {
          extension.setLastChangedExtensionDef(null);
          extension.setAssignedExtensionDef(null);

          if (!mDisableFireElementChanged)
            fireElementChanged(extension.getFirstOriginal().getParent());
        }
      }

      return result;
    }
  }

  /**
   * Hands AbstractElement the def-aware delete, so deleting any def clears its extension
   * references on redo.
   */
  @Override
  public AbstractElement.DeleteOperation createDeleteOperation(TreePosition position, AbstractElement element)
  {
    return new DeleteExtensionDefOperation(position, element);
  }
}
