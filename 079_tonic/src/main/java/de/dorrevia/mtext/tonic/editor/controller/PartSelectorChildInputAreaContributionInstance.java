/*
 * Input-area contribution wrapping a part selector child element together with its part instance
 * and group. Its value is fixed at construction, and mandatory status comes from the element's
 * selector default. Patching is allowed only by other plain child contributions, not selector
 * contributions. Item children are its children under an unchecked cast.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorChild;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorDefault;

import java.util.List;

public class PartSelectorChildInputAreaContributionInstance<T extends AbstractInputAreaContributionInstance, E extends PartSelectorChild>
	extends AbstractInputAreaContributionInstance<T> implements InputAreaUpdater.PartSelectorChildItem {

	private E mElement;

	private Boolean mValue;

	private String mGroup;

	public PartSelectorChildInputAreaContributionInstance(E element, AbstractPartInstance partInstance, String title,
														  InputAreaUpdater.Key key, String group) {
		super(partInstance, title, key);
		mElement = element;
		// Three states: true or false from the instance's selector selection when the parent is a
		// PartSelector, otherwise null. It is computed once and never refreshed.
		mValue = mElement.getParent() instanceof PartSelector ? partInstance.isSelectedInSelector() : null;
		mGroup = group;
	}

	public E getElement() {
		return mElement;
	}

	@Override
	public String getGroup() {
		return mGroup;
	}

	public boolean isMandatory() {
		PartSelectorDefault selectorDefault = mElement.getSelectorDefault();
		// True only when the element's selector default is MANDATORY; a missing default counts as
		// not mandatory.
		return selectorDefault != null && PartSelectorDefault.MANDATORY.equals(selectorDefault);
	}

	@Override
	public AbstractPartInstance getInstance() {
		return getPartInstance();
	}

	@Override
	public Boolean getValue() {
		return mValue;
	}

	@Override
	public boolean canBePatchedBy(InputAreaUpdater.Item item) {
		if (item != null) {
			// A selector contribution is a subclass of this type, so it is excluded explicitly; a
			// null item is accepted by the return below.
			return item instanceof PartSelectorChildInputAreaContributionInstance && (!(item instanceof PartSelectorInputAreaContributionInstance));
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<AbstractInputAreaContributionInstance> getItemChildren() {
		// Unchecked cast, so the children must actually be AbstractInputAreaContributionInstance
		// objects.
		return (List<AbstractInputAreaContributionInstance>) getChildren();
	}
}
