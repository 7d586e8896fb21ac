/*
 * Base for config tree leaves, storing an id, the label Messages resolves for it, an editable flag
 * and an optional parent; subclasses define the displayed value, default, emptiness and
 * completeness.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig.model;

import de.dorrevia.mtext.workbench.common.Messages;

public abstract class VCSConfigTreeLeaf implements IVCSConfigLabeledItem {

	protected final boolean mEditable;
	protected final String  mLabel;
	protected final String  mId;
	protected IVCSIsVisible mParent;

	protected VCSConfigTreeLeaf(IVCSIsVisible parent, String id, boolean editable) {
		mId = id;
		mLabel = Messages.getString(id);
		mEditable = editable;
		mParent = parent;
	}

	/**
	 * A null parent counts as visible; otherwise the leaf is visible exactly when its parent is.
	 */
	protected boolean isVisible() {
		if (mParent!= null && !mParent.isVisible()) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isEditable() {
		return mEditable;
	}

	@Override
	public String getLabel() {
		return mLabel;
	}

	@Override
	public String getItemId() {
		return mId;
	}

	public abstract String getDisplayedValue();

	public abstract String getDefaultDisplayedValue();

	public abstract boolean isEmpty();

	public abstract boolean isValue();


}
