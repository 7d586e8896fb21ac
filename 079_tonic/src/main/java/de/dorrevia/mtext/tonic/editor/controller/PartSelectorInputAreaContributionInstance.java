/*
 * Contribution for a PartSelector element itself. It narrows patching to other selector
 * contributions whose constraint is compatible. For item listing and descendant counting, it also
 * replaces each mandatory non-selector child by that child's own items, so a mandatory option does
 * not show up as a separate level. Nested selectors and optional children stay as single items.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorConstraint;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.List;

public class PartSelectorInputAreaContributionInstance extends PartSelectorChildInputAreaContributionInstance<PartSelectorChildInputAreaContributionInstance, PartSelector> {

	public PartSelectorInputAreaContributionInstance(PartSelector partSelector, AbstractPartInstance partInstance, String title, InputAreaUpdater.Key key, String group) {
		super(partSelector, partInstance, title, key, group);
	}

	@Override
	public boolean canBePatchedBy(InputAreaUpdater.Item item) {
		if (item != null) {
			if (item instanceof PartSelectorInputAreaContributionInstance) {
				// Another selector can patch only with a compatible constraint; any non-selector
				// item is rejected, while null is accepted.
				return equalConstraintType((PartSelectorInputAreaContributionInstance) item);
			}
			return false;
		}
		return true;
	}

	@Override
	public List<AbstractInputAreaContributionInstance> getItemChildren() {
		List<AbstractInputAreaContributionInstance> itemChildren = new ArrayList<>();
		List<PartSelectorChildInputAreaContributionInstance> children = getChildren();
		for(PartSelectorChildInputAreaContributionInstance child: children) {
			// Flattening: with children [mandatory child M holding items a and b, optional child
			// O], the result is [a, b, O].
			if (!(child instanceof PartSelectorInputAreaContributionInstance) && child.isMandatory()) {
				itemChildren.addAll(child.getItemChildren());
			} else {
				itemChildren.add(child);
			}
		}
		return itemChildren;
	}

	@Override
	public void increaseItemDescendantCount(PartSelectorChildInputAreaContributionInstance child) {
		// Matches the flattening in getItemChildren: a mandatory child adds its own descendant
		// count instead of being counted through the base logic. This keeps the count consistent
		// with the listed items.
		if (!(child instanceof PartSelectorInputAreaContributionInstance) && child.isMandatory()) {
			mItemDescendantCount += child.getItemDescendantCount();
		} else {
			super.increaseItemDescendantCount(child);
		}
	}

	private boolean equalConstraintType(PartSelectorInputAreaContributionInstance other) {
		PartSelectorConstraint constraint = getElement().getConstraint();
		PartSelectorConstraint otherConstraint = other.getElement().getConstraint();
		// An absent constraint and ANY_OF are treated as equal in either order. For example, null
		// versus ANY_OF gives true, while null versus any other constraint falls through to
		// nullEqual and gives false.
		if ((constraint == null && otherConstraint != null && PartSelectorConstraint.ANY_OF.equals(otherConstraint))
				||(constraint != null && PartSelectorConstraint.ANY_OF.equals(constraint) && otherConstraint == null)) {
			return true;
		}
		return Utils.nullEqual(constraint, otherConstraint);
	}
}
