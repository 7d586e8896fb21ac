/*
 * Base for script contributors on document parts. It gives the factory a match on any
 * AbstractPart, uses the part's id as display id, and returns a fixed message key as object
 * description.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;

public abstract class AbstractPartScriptContributor<E extends AbstractPart> extends ElementScriptContributor<E> {

	public AbstractPartScriptContributor(E part) {
		super(part);
	}

	public abstract static class Factory<E extends AbstractPart> extends ElementScriptContributor.Factory<E> {
		@Override
		public boolean matchesElement(Object element) {
			// This match does not consult the parent factory's matchesElement, so any AbstractPart
			// is accepted. The attachment and cell factories do check the parent first.
			return element instanceof AbstractPart;
		}
	}


	protected String getPartId() {
		// Builds an identifiable tree position for mElement. The display id, by contrast, returns
		// the plain element id.
		return TreePosition.getIdentifiablePosition(mElement, true);
	}

	/**
	 * Wraps a Translation so its language can be read as a string. getLanguage calls toString on
	 * the language, so the wrapped translation must have a language set.
	 */
	protected class TranslationHolder {
		private Translation mTranslation;

		TranslationHolder(Translation translation) {
			mTranslation = translation;
		}

		public String getLanguage() {
			return mTranslation.getLanguage().toString();
		}
	}

	@Override
	public String getContributorDisplayId() {
		return mElement.getId();
	}

	@Override
	public String getObjectDescription() {
		return "ContentDesignerScriptEditor.Block";
	}
}
