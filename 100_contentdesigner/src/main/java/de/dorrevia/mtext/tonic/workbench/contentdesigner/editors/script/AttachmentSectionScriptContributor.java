/*
 * Base for script contributors on attachment sections. The factory accepts only elements that pass
 * the parent's check and are AttachmentSection instances. The element is exposed through
 * getAttachment, displayed by its id, and described by a fixed message key.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.element.Element;

public abstract class AttachmentSectionScriptContributor extends ElementScriptContributor<AttachmentSection> {

	public AttachmentSectionScriptContributor(AttachmentSection element) {
		super(element);
	}

	protected abstract static class Factory extends ElementScriptContributor.Factory<AttachmentSection> {
		@Override
		public boolean matchesElement(Object element) {
			// Both conditions must hold, and the parent's check is evaluated first.
			if (super.matchesElement(element) && element instanceof AttachmentSection) {
				return true;
			}
			return false;
		}

	}

	public AttachmentSection getAttachment() {
		return mElement;
	}

	@Override
	public String getContributorDisplayId() {
		return getAttachment().getId();
	}

	@Override
	public String getObjectDescription() {
		return "ContentDesignerScriptEditor.AttachmentSection";
	}
}
