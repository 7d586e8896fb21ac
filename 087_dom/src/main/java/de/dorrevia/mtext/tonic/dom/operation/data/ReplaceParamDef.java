/*
 * Data record naming a target part, a parameter name and the resolved parameters for it. One
 * constructor stores a given List as it is, and the other copies any Iterable into a new
 * ArrayList.
 */
package de.dorrevia.mtext.tonic.dom.operation.data;

import de.dorrevia.mtext.tonic.data.ResolvedParam;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.Part;

import java.util.ArrayList;
import java.util.List;

public class ReplaceParamDef extends AbstractOperationData {

	private final Part mTarget;
	private final String mParam;
	private final List<ResolvedParam> mResolvedParams;

	public ReplaceParamDef(boolean inverted, TreePosition position, TreePosition instance, Part target,
			String param, List<ResolvedParam> resolvedParams) {
		super(inverted, position, instance);
		mTarget = target;
		mParam = param;
		mResolvedParams = resolvedParams;
	}

	public ReplaceParamDef(boolean inverted, TreePosition position, TreePosition instance, Part target,
			String param, Iterable<ResolvedParam> resolvedParams) {
		super(inverted, position, instance);
		mTarget = target;
		mParam = param;
		// A List argument picks the other constructor as the more specific overload, so only
		// iterables that are not lists reach this copy, which gives getResolvedParams a List to
		// return.
		mResolvedParams = new ArrayList<>();
		for (ResolvedParam s : resolvedParams) {
			mResolvedParams.add(s);
		}
	}

	public Part getTarget() {
		return mTarget;
	}

	public String getParam() {
		return mParam;
	}

	public List<ResolvedParam> getResolvedParams() {
		return mResolvedParams;
	}

}
