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
 * Collects the empty attachment sections the current user roles may edit, in visiting order.
 */
public class AttachmentTargetVisitor extends DOMVisitorAdapter {
	private List<AttachmentSection> mTargets;

	public AttachmentTargetVisitor() {
		super(false, null);
	}

	public List<AttachmentSection> getAttachmentTargets(Element root) {
		// A fresh list is built per call. On a visitor exception the sections found before it are
		// still returned.
		mTargets = new ArrayList<AttachmentSection>();
		try {
			root.accept(this, null);
		} catch (DOMVisitorException e) {
			StaticLoggerFactory.getLogger(getClass()).info("Error while finding the attachment targets.", e);
		}
		return mTargets;
	}

	// Returns the first empty attachment section after the current position.
	// If no section after the current position is found but a section before
	// the current position
	// then the last section will be returned. Otherwise, null will be returned.
	// If current is null, always the first attachment is returned or null, if
	// no attachment section is found.

	public TreePosition getInsertAttachmentPosition(Element root, TreePosition current) {
		List<AttachmentSection> targets = getAttachmentTargets(root);

		if (Utils.isEmpty(targets)) {
			return null;
		}

		if (current == null) {
			return new TreePosition(targets.get(0));
		}

		for (AttachmentSection target : targets) {
			TreePosition targetPosition = new TreePosition(target);

			// Targets are tried in collection order, so the first one ordered after current wins.
			if (targetPosition.compareTo(current) > 0) {
				return targetPosition;
			}
		}
		return new TreePosition(targets.get(targets.size() - 1));
	}

	@Override
	public DOMVisitorResult visitDocumentPartStart(DocumentPart element, Map userData) throws DOMVisitorException {
		// Hidden document parts are not searched. A part with no instances counts as hidden.
		return isVisible(element) ? super.visitDocumentPartStart(element, userData) : DOMVisitorResult.SKIP_CHILDREN;
	}

	private boolean isVisible(Part part) {
		PartInstanceIndex index = part.getPartInstanceIndex();
		List<AbstractPartInstance> instances = index.getPartInstanceList(part);
		return instances.stream().anyMatch(AbstractPartInstance::isVisible);
	}

	@Override
	public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection element, Map userData) throws DOMVisitorException {
		if (element.isEmpty() && element.canBeEdited(UserRolesContext.getUserRolesFromContext())) {
			mTargets.add(element);
		}
		// Attachment sections are never entered, so one nested inside another is not collected.
		return DOMVisitorResult.SKIP_CHILDREN;
	}

	@Override
	public DOMVisitorResult visitSectionStart(Section element, Map userData) throws DOMVisitorException {
		// Ordinary sections are not entered either, so attachment sections below them are never
		// collected.
		return DOMVisitorResult.SKIP_CHILDREN;
	}
}
