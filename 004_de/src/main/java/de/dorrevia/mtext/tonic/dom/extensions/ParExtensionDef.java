/*
 * Extension definition placed among paragraph content that accepts only ParExtension as its
 * extension and only ParChild objects as children. When a child is added without an extension, it
 * creates a ParExtension carrying its own id on the enclosing part reference. Visitors reach it
 * through the paragraph extension definition callbacks, and undelete rebuilds it through a
 * builder. Translation ids are derived from its current id.
 */
package de.dorrevia.mtext.tonic.dom.extensions;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.ParChild;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.Map;

public class ParExtensionDef extends
	ExtensionDef<ParElement, ParChild, ParExtensionDef> implements
	ParChild<ParElement, ParChild>, ParElement<ParElement, ParChild> {

	/**
	 * Undelete support that rebuilds the definition through a builder created with no parent.
	 */
	private static class UndeleteImpl extends
		ExtensionDef.ExtensionDefUndeleteImpl<ParExtensionDef, ParExtensionDef.Builder> {
		protected UndeleteImpl(ParExtensionDef element, Element parent) {
			super(element, parent);
		}

		@Override
		protected ParExtensionDef.Builder createBuilder() {
			return ParExtensionDef.builder(null);
		}
	};

	public static class Builder extends
		ExtensionDef.Builder<ParExtensionDef, ParExtensionDef.Builder, ParElement> {
		private Builder(ParElement parent) {
			super(parent);
		}

		@Override
		protected ParExtensionDef createInstance() {
			return new ParExtensionDef(mParent);
		}
	}

	protected ParExtensionDef(ParElement parent) {
		super(parent);
	}

	@Override
	public Undelete<ParExtensionDef> createUndelete() {
		return new ParExtensionDef.UndeleteImpl(this, getParent());
	}

	@Override
	public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData)
			throws DOMVisitorException {
		return visitor.visitParExtensionDefStart(this, userData);
	}

	@Override
	public DOMVisitorResult endVisit(DOMVisitor visitor,
			DOMVisitorResult currentResult) throws DOMVisitorException {
		return visitor.visitParExtensionDefEnd(this, currentResult);
	}

	/**
	 * The new extension takes this definition's id, which is the key ensureCorrespondingExtension
	 * uses to look it up on the part reference.
	 */
	@Override
	protected Extension getNewCorrespondingExtension(PartRef extensionParent) {
		Extension extension = (Extension) ParExtension.builder(extensionParent)
			.setId(getId()).build();
		return extension;
	}

	@Override
	public ParExtensionDef.Builder getBuilder(ParElement parent) {
		return builder(parent);
	}

	public static ParExtensionDef.Builder builder(ParElement parent) {
		return (ParExtensionDef.Builder) new ParExtensionDef.Builder(parent);
	}

	/**
	 * Rejects null as well as any extension that is not a ParExtension.
	 */
	@Override
	protected boolean isExtensionCompatible(Extension extension) {
		return extension instanceof ParExtension;
	}

	@Override
	public boolean isChildCompatible(Object child) {
		return child instanceof ParChild;
	}

	@Override
	protected ParExtensionDef.Builder createCopyBuilder(ParElement parent) {
		return (ParExtensionDef.Builder) builder(parent);
	}

	/**
	 * Replaces the text after the last hyphen with the value of lang.getLanguage() and makes the
	 * result unique under the parent. Example: id "Intro-de" with language "en" gives "Intro-en",
	 * or "Intro-en1" if that is taken. An id without a hyphen keeps the whole id as its base, and
	 * an empty id yields "-en".
	 */
	public String generateIdForTranslation(Language lang) {
		String base = "";
		if (!Utils.isEmpty(mId)) {
			int last = mId.lastIndexOf("-");
			if (last != -1) {
				base = mId.substring(0, last);
			} else {
				base = mId;
			}
		}
		return ParExtensionDef.Builder.generateNewId(getParent(), base + "-"
			+ lang.getLanguage());
	}
}
