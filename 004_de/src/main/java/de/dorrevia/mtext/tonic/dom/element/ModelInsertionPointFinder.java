/*
 * Finds the element under which a referenced model part should be inserted at a cursor position in
 * a document tree. The instance find first climbs the ancestors of the cursor element with an
 * ElementParentFinder, choosing an editable ancestor unless the cursor sits at its start or end.
 * If no ancestor is accepted, it falls back to a visitor that searches the enclosing top-level
 * container, then the section, then the whole document for a visible editable part, trying one
 * direction and then the other. Whether a part is editable, and which part owns an element, both
 * come from a PartHandler strategy. findTable is a separate static helper that returns the table,
 * header or footer at the cursor.
 */
package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.DesignerContext;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef;
import de.dorrevia.mtext.tonic.dom.visitor.AbstractElementFindingVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.List;
import java.util.Map;

public class ModelInsertionPointFinder
{
  /**
   * Strategy interface determining which part should be checked, i.e. whether the part
   * is editable etc.
   */
  public interface PartHandler
  {
    /**
     * Returns <code>true</code> if the part may be edited.
     */
    boolean isEditable(Part part);

    /**
     * Returns the parent part of the given element.
     */
    Part getParentPart(Element element);
  }

  /**
   * Passed to ElementSplitOperator.isSplitPossible when deciding whether to skip the first
   * accepted parent; kept apart from the handler because a custom handler need not expose any
   * roles.
   */
  private final String[] mUserRoles;
  private final PartHandler mPartHandler;

  public ModelInsertionPointFinder(String[] userRoles)
  {
    // The default handler checks EDIT permission for the same roles, so editability and split
    // checks agree on who the user is.
    this(userRoles, new DefaultPartHandler(userRoles));
  }

  public ModelInsertionPointFinder(String[] userRoles, PartHandler partHandler)
  {
    mUserRoles = userRoles;
    mPartHandler = partHandler;
  }

  /**
   * Convenience entry that builds a finder with the default handler for each call.
   */
  public static Element find(Element dom,
                             TreePosition position,
                             PartRef model,
                             AbstractPartInstance instance,
                             String[] userRoles)
  {
    ModelInsertionPointFinder finder = new ModelInsertionPointFinder(userRoles);
    return finder.find(dom, position, model, instance);
  }

  public Element find(Element dom,
                      TreePosition position,
                      PartRef model,
                      AbstractPartInstance instance)
  {
    // The cursor element is the starting point for both the ancestor search and the fallback
    // visitor search.
    Element current = position.resolve(dom);

    Element result = findInParentTree(position, current, model, instance);
    if (result != null)
    {
      return result;
    }

    // A new visitor is created per call, so its result fields are not shared between calls.
    // Container parts are searched only for a ContainerPartRef model. When the cursor is at the
    // very start of its enclosing part or paragraph, the backward direction is tried first.
    return new ModelInsertionPartVisitor()
    .findElement(current,
                 model instanceof ContainerPartRef,
                 !isOnPartStart(position, current));
  }

  public boolean isModelInsertionAllowed(Part part)
  {
    return mPartHandler.isEditable(part);
  }

  /**
   * Retrieves the table below the cursor position. If the cursor is in the table header
   * or footer, then the table header or footer is returned.
   */
  public static Element findTable(Element dom, TreePosition position)
  {
    Element current = position.resolve(dom);

    // A cursor outside any table yields null, not the header or footer.
    Table table = ElementFinder.getParentElement(current, Table.class);
    if (table == null)
    {
      return null;
    }

    // The header wins only if it belongs to this same table. A cursor in a table nested inside an
    // outer table's header gets the inner table, because the outer header's parent is not that
    // table.
    TableHeader header = ElementFinder.getParentElement(current, TableHeader.class);
    if (header != null && header.getParent() == table)
    {
      return header;
    }

    TableFooter footer = ElementFinder.getParentElement(current, TableFooter.class);
    if (footer != null && footer.getParent() == table)
    {
      return footer;
    }

    return table;
  }

  /**
   * True only at offset 0, and only if the position equals the visible content start of the
   * nearest ContainerPart, falling back to the nearest SectionPart and then Par. A Span's
   * translation language selects which visible content counts.
   */
  private boolean isOnPartStart(TreePosition position, Element current)
  {
    if (position.getOffset() == 0)
    {
      Language language =
        current instanceof Span ? ((Span) current).getTranslationLanguage() : null;
      Element parent = ElementFinder.getParentElement(current, ContainerPart.class);
      if (parent == null)
      {
        parent = ElementFinder.getParentElement(current, SectionPart.class);
        if (parent == null)
        {
          parent = ElementFinder.getParentElement(current, Par.class);
        }
      }
      if (parent != null &&
          position.equals(ElementFinder.getVisibleContentStartEnd(parent,
                                                                  language,
                                                                  true)[0]))
      {
        return true;
      }
    }
    return false;

  }

  /**
   * The result is the innermost candidate unless the cursor lies at the start or inside the last
   * child of that candidate, in which case climbing continues to outer editable ancestors.
   */
  private Element findInParentTree(TreePosition position,
                                   Element current,
                                   PartRef model,
                                   AbstractPartInstance instance)
    {
      ElementParentFinder parentFinder = ElementParentFinder.create(null);
      // Only the first lookup may fall back to a section part; later lookups allow it only while
      // nothing has been found.
      Element parent = findParent(parentFinder, current, model, true);
      if (parent == null)
      {
        return null;
      }

      Element result = null;
      Language language =
        current instanceof Span ? ((Span) current).getTranslationLanguage() : null;

      Part part = mPartHandler.getParentPart(parent);
      // An editable first parent is returned at once unless the cursor is at its edge; then it
      // becomes the fallback result and the search climbs past it. For a non-editable parent,
      // climbing resumes from its owning part.
      if (mPartHandler.isEditable(part))
      {
        if (!shouldSkipFirstParent(position, current, instance, parent, language))
        {
          return parent;
        }
        result = parent;
        parent = parent.getParent();
      }
      else
      {
        parent = part.getParent();
      }

      while ((parent = findParent(parentFinder, parent, model, result == null)) != null)
      {
        Part currentPart = part;
        part = mPartHandler.getParentPart(parent);
        // An ExtensionDef ends the climb: it replaces the result only when the cursor is at its
        // start or inside its last child, and only if its part is editable.
        if (result != null && parent instanceof ExtensionDef)
        {
          return (shouldSkipParent(position, parent, result, language) &&
                  mPartHandler.isEditable(part)) ?
                    parent : result;
        }
        // Once the owning part changes and the part just left has insertion point rules, the inner
        // result is kept and no outer ancestor is considered.
        if (result != null &&
            currentPart != part &&
            !Utils.isEmpty((currentPart.getInsertionPointRules())))
        {
          return result;
        }
        boolean acceptResult =
          (result != null && !shouldSkipParent(position, parent, result, language));
        boolean editAllowed = mPartHandler.isEditable(part);

        // An accepted outer parent is returned only if editable; otherwise the inner result
        // stands.
        if (acceptResult)
        {
          return editAllowed ? parent : result;
        }
        if (editAllowed)
        {
          // An editable outer parent whose edge is under the cursor becomes the new fallback and
          // climbing continues outward from it.
          result = parent;
        }
        parent = parent.getParent();
      }
      return result;
    }

    /**
     * For a ContainerPartRef model with no matching parent, the lookup is retried with an empty
     * SectionPartRef, so an enclosing section part can serve as the parent.
     */
    private Element findParent(ElementParentFinder parentFinder,
                             Element current,
                             PartRef model,
                             boolean allowSection)
    {
      Element parent = parentFinder.findParent(current, model);
      return parent == null &&
            allowSection &&
            model instanceof ContainerPartRef ?
                      parentFinder.findParent(current,
                                              SectionPartRef.builder(null).build()) :
                        parent;
    }

    /**
     * Returns true when insertion should go outside the parent. That happens when the cursor is at
     * its visible start (unless the parent is an ExtensionDef), at its visible end, or in its last
     * child. Returns false inside the model designer, when the parent has no visible start and
     * end, or when the parent can be split at the cursor.
     */
    private boolean shouldSkipFirstParent(TreePosition position,
                                         Element current,
                                         AbstractPartInstance instance,
                                         Element parent,
                                         Language language)
    {
      TreePosition[] startEnd = ElementFinder.getVisibleContentStartEnd(parent, language);
      if (startEnd[0] != null && startEnd[1] != null)
      {
        DesignerContext designerContext =
          ContextRegistry.getInstance().get(DesignerContext.class);

        if (designerContext != null && designerContext.insideModelDesigner(current))
        {
          return false;
        }

        if (position.equals(startEnd[0]) && !(parent instanceof ExtensionDef))
        {
          return true;
        }
        else if (position.equals(startEnd[1]))
        {
          // A cursor at the end that sits in a single-item Span with empty text still counts as
          // inside the parent.
          if (current instanceof Span &&
              ((Span) current).getItemCount() == 1 &&
              ((Span) current).getText(null).isEmpty())
          {
            return false;
          }
          return true;
        }

        // If the parent can be split at the cursor, insertion can happen inside it, so it is not
        // skipped.
        if (ElementSplitOperator.isSplitPossible(position,
                                                 new TreePosition(parent),
                                                 current,
                                                 instance,
                                                 mUserRoles))
        {
          return false;
        }

        TreePosition parentPosition = new TreePosition(parent);
        // The same split test is then made from a position built on the topmost part between the
        // cursor element and the parent.
        AbstractPart part = ElementFinder.getTopPart(current, parent);
        if (part != null)
        {
          TreePosition partPosition = new TreePosition(part, 1);
          if (ElementSplitOperator.isSplitPossible(partPosition,
                                                   parentPosition,
                                                   current,
                                                   instance,
                                                   mUserRoles))
          {
            return false;
          }
        }

        // Both paths are trimmed to the depth of the parent's direct children and compared.
        // Example: a parent at depth 3 and an end at [0,2,1,4,0] trimmed to [0,2,1,4]; a cursor
        // element at [0,2,1,4,1] becomes [0,2,1,4], so they match and the parent is skipped.
        TreePosition currentPosition = new TreePosition(current);
        TreePosition lastPosition = startEnd[1];
        lastPosition.cut(parentPosition.length() + 1);
        currentPosition.cut(lastPosition.length());
        return currentPosition.equalElement(lastPosition);
      }
      return false;
    }

    /**
     * True when the cursor is at the parent's visible start, or when the parent's visible end,
     * trimmed to the depth of the current candidate, falls on that candidate. In either case the
     * outer parent is taken in place of the candidate.
     */
    private boolean shouldSkipParent(TreePosition position,
                                     Element parent,
                                     Element currentParent,
                                     Language language)
    {
      TreePosition startEnd[] =
        ElementFinder.getVisibleContentStartEnd(parent, language);
      if (position.equals(startEnd[0]))
      {
        return true;
      }
      TreePosition currentPosition = new TreePosition(currentParent);
      startEnd[1].cut(currentPosition.length());
      return currentPosition.equalElement(startEnd[1]);
    }

    /**
     * Searches the tree for the first visible, editable part in the current direction. The result
     * is stored in mResult and the traversal is aborted once a part is found.
     */
    private class ModelInsertionPartVisitor extends AbstractElementFindingVisitor
    {
      private boolean mIncludeContainerParts;
      private Element mResult;

      /**
       * Widens the scope step by step, and each wider search starts from the previous scope's root
       * rather than the cursor element. The scopes are the top-level container (only with
       * container parts), then the enclosing Section, then the Document.
       */
      Element findElement(Element current, boolean includeContainerParts, boolean forward)
      {
        Element root = null;
        if (includeContainerParts)
        {
          root = ElementFinder.getTopLevelAbstractContainer(current);
          if (root != null)
          {
            Element result = findElement(root, current, includeContainerParts, forward);
            if (result != null)
            {
              return result;
            }
          }
        }

        Element start = root;
        root = ElementFinder.getParentElement(current, Section.class);
        if (root != null)
        {
          Element result =
            findElement(root,
                        start == null ? current : start,
                        includeContainerParts,
                        forward);
          if (result != null)
          {
            return result;
          }
        }

        start = root;
        root = ElementFinder.getParentElement(current, Document.class);
        return root == null ? null :
                  findElement(root,
                              start == null ? current : start,
                              includeContainerParts,
                              forward);
      }

      private Element findElement(Element root,
                                  Element current,
                                  boolean includeContainerParts,
                                  boolean forward)
      {
        // The given direction is tried first and the opposite direction only if nothing was found.
        init(includeContainerParts, forward);
        findFromOriginalElement(root, current);
        if (mResult == null)
        {
          init(includeContainerParts, !forward);
          findFromOriginalElement(root, current);
        }
        return mResult;
      }

      /**
       * State must be reset because one visitor runs up to six searches: three scopes, each in two
       * directions.
       */
      private void init(boolean includeContainerParts, boolean forward)
      {
        mIncludeContainerParts = includeContainerParts;
        mResult = null;
        mForward = forward;
        mPartRefVisitorSupport = null;
      }

      @Override
      public DOMVisitorResult visitSectionPartStart(SectionPart element, Map userData)
      throws DOMVisitorException
      {
        DOMVisitorResult result = checkPart(element);
        // With container parts included, an editable section part is narrowed to a container
        // element inside it, taken from its first visible content when searching forward and its
        // last when searching backward.
        if (DOMVisitorResult.ABORT == result && mIncludeContainerParts)
        {
          mResult = findContainerElement(element, mForward);
        }
        return result;
      }

      @Override
      public DOMVisitorResult visitContainerPartStart(ContainerPart element, Map userData)
      throws DOMVisitorException
      {
        return mIncludeContainerParts ? checkPart(element) : DOMVisitorResult.SKIP_CHILDREN;
      }

      protected DOMVisitorResult checkPart(Part part)
      {
        // A part with no visible instance, including one with an empty instance list, has its
        // subtree skipped entirely.
        if (!isVisible(part))
        {
          return DOMVisitorResult.SKIP_CHILDREN;
        }
        if (mPartHandler.isEditable(part))
        {
          mResult = part;
          return DOMVisitorResult.ABORT;
        }
        return DOMVisitorResult.CONTINUE;
      }

      private boolean isVisible(Part part)
      {
        PartInstanceIndex index = part.getPartInstanceIndex();
        List<AbstractPartInstance> instances = index.getPartInstanceList(part);
        return instances.stream().anyMatch(AbstractPartInstance::isVisible);
      }

      /**
       * Walks up from the resolved start or end element to the part, overwriting the result at
       * each editable ContainerElement, so the outermost one below the part wins. The part itself
       * is returned if none qualifies.
       */
      protected Element findContainerElement(SectionPart part, boolean first)
      {
        TreePosition startEnd =
          first ?
            ElementFinder.getVisibleContentStartEnd(part, true)[0] :
            ElementFinder.getVisibleContentStartEnd(part)[1];
        if (startEnd != null)
        {
          Element result = null;
          for (Element element = startEnd.resolve(part);
               element != part;
               element = element.getParent())
          {
            if (element instanceof ContainerElement &&
                mPartHandler.isEditable(mPartHandler.getParentPart(element)))
            {
              result = element;
            }
          }
          if (result != null)
          {
            return result;
          }
          return part;
        }

        // Without visible content, only the first container element is considered, and only if it
        // is editable.
        ContainerElement result = ElementFinder.findFirstContainerElement(part);
        if (result != null && mPartHandler.isEditable(mPartHandler.getParentPart(result)))
        {
          return result;
        }
        return part;
      }

      @Override
      public DOMVisitorResult visitContainerStart(AbstractContainer element, Map userData)
      throws DOMVisitorException
      {
        // Plain and static containers are descended into only when container parts are being
        // searched.
        return mIncludeContainerParts ?
                  super.visitContainerStart(element, userData) :
                    DOMVisitorResult.SKIP_CHILDREN;
      }

      @Override
      public DOMVisitorResult visitStaticContainerStart(StaticContainer element,
                                                        Map userData)
      throws DOMVisitorException
      {
        return mIncludeContainerParts ?
                  super.visitStaticContainerStart(element, userData) :
                    DOMVisitorResult.SKIP_CHILDREN;
      }

      @Override
      public DOMVisitorResult visitOptionalContainerStart(OptionalContainer element,
                                                          Map userData)
      throws DOMVisitorException
      {
        // Optional containers and paragraphs are never descended into, so parts inside them are
        // never found by this search.
        return DOMVisitorResult.SKIP_CHILDREN;
      }

      @Override
      public DOMVisitorResult visitParStart(Par element, Map userData)
      throws DOMVisitorException
      {
        return DOMVisitorResult.SKIP_CHILDREN;
      }
    }

    /**
     * Editable means EDIT is allowed for the given roles. The owning part is the nearest part
     * found by ElementFinder.
     */
    public static class DefaultPartHandler implements PartHandler
    {
      private final String[] mUserRoles;

      public DefaultPartHandler(String[] userRoles)
      {
        mUserRoles = userRoles;
      }

      @Override
      public boolean isEditable(Part part)
      {
        return part.isAllowed(mUserRoles, PartOperation.EDIT);
      }

      @Override
      public Part getParentPart(Element element)
      {
        return ElementFinder.getParentPart(element);
      }
    }

}
