/*
 * Makes the language script of a non-leaf content element editable. Reading returns the current
 * language's script, or an empty string when no language is set. Writing wraps the text in a new
 * ScriptableLanguage set on the element. The nested Factory produces exactly one contributor for
 * each NonLeafContentElement it matches.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.NonLeafContentElement;
import de.dorrevia.mtext.tonic.dom.ScriptableLanguage;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

import java.util.Collections;
import java.util.List;

public class LanguageScriptContributor extends ElementScriptContributor<NonLeafContentElement> {

	public static class Factory extends ElementScriptContributor.Factory<NonLeafContentElement> {
		@Override
		public List<? extends ScriptContributor> createContributor(NonLeafContentElement nlElement, int index, Element superiorElement) {
			return Collections.singletonList(new LanguageScriptContributor(nlElement));
		}

		@Override
		public boolean matchesElement(Object element) {
			return element instanceof NonLeafContentElement;
		}
	}
	
	public LanguageScriptContributor(NonLeafContentElement element) {
		super(element);
	}

	@Override
	public String getObjectDescription() {
		return mElement.getClass().getSimpleName();
	}
	
	@Override
	public String getContributorDisplayId() {
		return null;
	}

	@Override
	protected String getPropertyScript() {
		ScriptableLanguage lang = getContentElement().getLanguage();
		return lang == null ? "" : lang.getScript();
	}

	@Override
	protected Object setPropertyScript(String script) throws OperationFailedException {
		return getContentElement().setLanguage(new ScriptableLanguage(Script.fromString(script)));
	}

	/**
	 * The ID joins the element's simple class name with its child index in the parent, or with
	 * nothing when the element is its own parent. For example, a child at index 2 of class X
	 * yields "X2". The ID is keyed to the parent with the LANGUAGE postfix, so sibling elements
	 * get distinct IDs.
	 */
	@Override
	protected ScriptContribution.IScriptContributionId getPropertyId() {
		Element parent = mElement.getParent();
		String id = getObjectDescription() +
			String.valueOf(mElement.equals(parent) ? "" : parent.getChildElementIndex(mElement)); //$NON-NLS-1$
		return new ScriptContribution.ElementScriptContributionId(parent, id, ScriptIdPostfix.LANGUAGE);
	}

	private NonLeafContentElement getContentElement() {
		return (NonLeafContentElement)mElement;
	}

	@Override
	public String getPropertyDescription() {
		return "ContentDesignerScriptEditor.ElementLanguage"; //$NON-NLS-1$
	}
}
