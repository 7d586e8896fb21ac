package de.dorrevia.mtext.tonic.dom.visitor;

import de.dorrevia.mtext.tonic.dom.AbstractSection;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Visitor that finds all visible document parts.
 */
public class DocumentPartVisitor extends DOMVisitorAdapter {
   private List<DocumentPart> mParts;

   public DocumentPartVisitor() {
      super(false, null);
   }

   @Override
   public DOMVisitorResult visitDocumentPartStart(DocumentPart element, Map userData) throws DOMVisitorException {
      // A part with no visible instance is skipped along with any parts nested in it.
      if (!isVisible(element)) {
         return DOMVisitorResult.SKIP_CHILDREN;
      }

      // The part is added before its children are visited, so enclosing parts precede their nested
      // parts in the list.
      mParts.add(element);
      return super.visitDocumentPartStart(element, userData);
   }

   private boolean isVisible(Part part) {
      PartInstanceIndex index = part.getPartInstanceIndex();
      List<AbstractPartInstance> instances = index.getPartInstanceList(part);
      return instances.stream().anyMatch(AbstractPartInstance::isVisible);
   }

   @Override
   public DOMVisitorResult visitSectionStart(Section element, Map userData) throws DOMVisitorException {
      // Sections are not entered, so document parts inside sections are not collected.
      return DOMVisitorResult.SKIP_CHILDREN;
   }

   public List<DocumentPart> getDocumentParts(Element root) {
      mParts = new ArrayList<>();
      try {
         root.accept(this, null);
      } catch (DOMVisitorException e) {
         // not able to go through the children
      }

      return mParts;
   }

   public boolean hasEditableDocumentPart(Element root) {
      String[] roles = UserRolesContext.getUserRolesFromContext();
      for (DocumentPart part : getDocumentParts(root)) {
         if (part.isAllowed(roles, PartOperation.EDIT)) {
            return true;
         }
      }

      return false;
   }

   public TreePosition getDocumentChildInsertPosition(Element current) {
      String[] roles = UserRolesContext.getUserRolesFromContext();
      // A position next to the enclosing section takes precedence over the document-part search.
      TreePosition result = getParentTreeInsertPosition(current, true, roles);
      if (result != null) {
         return result;
      }

      List<DocumentPart> parts = getDocumentParts(current.getRoot());
      DocumentPart target = null;
      TreePosition position = new TreePosition(current);
      // This keeps the last editable part at or before current. If the first editable part already
      // lies after current, the insert goes at its start (index 0). Otherwise it goes after
      // target's last child, or there is no position when no part is editable.
      for (DocumentPart part : parts) {
         if (!part.isAllowed(roles, PartOperation.EDIT)) {
            continue;
         }

         if (position.compareTo(new TreePosition(part)) >= 0) {
            target = part;
         } else {
            if (target == null) {
               return new TreePosition(new TreePosition(part), 0);
            }
            break;
         }
      }

      return target == null ? null : new TreePosition(new TreePosition(target), target.getChildCount());
   }

   /**
    * Returns the tree position where an document child inserting is possible for the given element before or after it.
    *
    * @param current    current element
    * @param after      if <code>true</code> the position is after the given element, if <code>false</code> it's
    *                   before the element
    * @param userRoles  user's roles that must be allowed to operate on it
    * @return an tree position or <code>null</code> if no insertion is possible
    */
   public static TreePosition getParentTreeInsertPosition(Element current, boolean after, String[] userRoles) {
      AbstractSection section = current instanceof AbstractSection 
         ? (AbstractSection) current
         : ElementFinder.getParentElement(current, Section.class);
      if (section == null) {
         return null;
      }

      AbstractElement element = skipModels(section, after, userRoles);
      // If no model encloses the section, the position is taken relative to the child of the
      // editable document part (or of the document) that contains the section. The document is
      // used only if the root part allows editing.
      if (element == section) {
         AbstractElement parent = ElementFinder.getEditableDocumentPart(section, userRoles);
         if (parent == null) {
            RootPart rootPart = section.getRoot().getRootPart();
            if (!rootPart.isAllowed(userRoles, PartOperation.EDIT)) {
               return null;
            }
            parent = ElementFinder.getParentElement(section, Document.class);
         }

         TreePosition position = new TreePosition(section);
         TreePosition parentPosition = new TreePosition(parent);
         // The path index at the parent's depth is the index of the parent's child that contains
         // the section.
         element = (AbstractElement) parent.getChildren().get(position.getPosition(parentPosition.length()));
      }

      /* element is now either a model (a partRef element referring to a model template) or the direct child of the
       * parent that contains the section; the insert position is before or after it.
      */
      TreePosition result = new TreePosition(element);
      if (after) {
         // After means the element's index in its parent plus one.
         result = new TreePosition(new TreePosition(element.getParent()), result.getLastChildIndex() + 1);
      }

      return result;
   }

   /* Returns the editable model whose sections consist of or start (before) or end (after) with the given section,
    * or the section itself if there is no such model.
   */
   private static AbstractElement skipModels(AbstractSection section, boolean after, String[] userRoles) {
      AbstractElement element = section;
      List<PartRef> models = (List<PartRef>) ElementFinder.getParts(new TreePosition(section), element, false, true);
      if (Utils.isEmpty(models)) {
         return element;
      }

      // Because the loop runs from the end, the qualifying model with the lowest index is the one
      // kept.
      for (int i = models.size() - 1; i >= 0; i--) {
         PartRef model = models.get(i);
         if (!ElementFinder.getParentPart(model).isAllowed(userRoles, PartOperation.EDIT)) {
            continue;
         }

         List<AbstractSection> sections = ElementFinder.findSections(model, true);
         // A model with a single section always qualifies. Otherwise the section must be the
         // model's last section (after) or its first section (before).
         if (sections.size() == 1 || after && section == sections.get(sections.size() - 1) ||
               !after && section == sections.get(0)) {
            element = model;
         }
      }

      return element;
   }
}
