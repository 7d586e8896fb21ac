/*
 * Base for guide links that adds a mandatory flag and a run-on-open strategy to GuideContribution;
 * both getters are exposed as serialized attributes.
 */
package de.dorrevia.mtext.tonic.dom.ui;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.List;

public abstract class AbstractLink extends GuideContribution {
	private boolean mMandatory;
	private ExecutionStrategy mRunOnOpen;

	public AbstractLink(String id, Localizable title, String parentId,
			List<GuideContribution> items, Localizable hint,
			Script visibleIfScript, ExecutionStrategy runOnOpen,
			Boolean mandatory) {
		super(id, title, parentId, items, hint, visibleIfScript);
		// A null mandatory becomes false; runOnOpen is kept as given, null included.
		mMandatory = mandatory == null ? false : mandatory.booleanValue();
		mRunOnOpen = runOnOpen;
	}

	@Attribute
	public boolean isMandatory() {
		return mMandatory;
	}

	@Attribute
	public ExecutionStrategy getRunOnOpen() {
		return mRunOnOpen;
	}

}
