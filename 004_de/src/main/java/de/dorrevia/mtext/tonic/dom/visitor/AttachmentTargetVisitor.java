/*
 * Collects, in visit order, the attachment sections that are empty and editable for the roles in
 * UserRolesContext. It descends into document parts only when at least one of their instances is
 * visible, and never into the content of sections or attachment sections.
 * getInsertAttachmentPosition uses that list to pick a target relative to a given position.
 */
package de.dorrevia.mtext.tonic.dom.visitor;

import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Finds all empty, editable attachment sections that can be used as attachment targets.
 */
public class AttachmentTargetVisitor extends DOMVisitorAdapter {
   /**
    * Filled by visitAttachmentSectionStart and replaced with a fresh list on every
    * getAttachmentTargets call.
    */
   private List<AttachmentSection> mTargets;

   public AttachmentTargetVisitor() {
      super(false, null);
   }

   public List<AttachmentSection> getAttachmentTargets(Element root) {
      mTargets = new ArrayList<>();
      try {
         root.accept(this, null);
      } catch (DOMVisitorException e) {
         // A failed walk is logged at info level, and the targets found so far are still returned.
         StaticLoggerFactory.getLogger(getClass()).info("Error while finding the attachment targets.", e);
      }

      return mTargets;
   }

   /**
    * Returns the first target after current, or the last target when none follows; with targets A,
    * B and C, a current position between B and C gives C, and so does one after C.
    */
   public TreePosition getInsertAttachmentPosition(Element root, TreePosition current) {
      List<AttachmentSection> targets = getAttachmentTargets(root);
      if (Utils.isEmpty(targets)) {
         return null;
      }

      if (current == null) {
         return new TreePosition(targets.get(0)); // no current position: use the first target
      }

      for (AttachmentSection target : targets) {
         TreePosition targetPosition = new TreePosition(target);
         if (targetPosition.compareTo(current) > 0) {
            return targetPosition;
         }
      }

      return new TreePosition(targets.get(targets.size() - 1));
   }

   @Override
   public DOMVisitorResult visitDocumentPartStart(DocumentPart element, Map userData) throws DOMVisitorException {
      return isVisible(element) ? super.visitDocumentPartStart(element, userData) : DOMVisitorResult.SKIP_CHILDREN;
   }

   private boolean isVisible(Part part) {
      PartInstanceIndex index = part.getPartInstanceIndex();
      List<AbstractPartInstance> instances = index.getPartInstanceList(part);
      // An empty instance list counts as not visible, so the part and its content are skipped.
      return instances.stream().anyMatch(AbstractPartInstance::isVisible);
   }

   @Override
   public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection element, Map userData) throws DOMVisitorException {
      if (element.isEmpty() && element.canBeEdited(UserRolesContext.getUserRolesFromContext())) {
         mTargets.add(element);
      }

      // Content inside an attachment section is not searched for further targets.
      return DOMVisitorResult.SKIP_CHILDREN;
   }

   @Override
   public DOMVisitorResult visitSectionStart(Section element, Map userData) throws DOMVisitorException {
      // Children of sections are not searched for targets.
      return DOMVisitorResult.SKIP_CHILDREN;
   }

}
