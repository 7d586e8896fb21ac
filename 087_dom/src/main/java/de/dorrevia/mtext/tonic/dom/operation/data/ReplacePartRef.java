/*
 * Data record for replacing a part reference: besides the inherited fields it holds the
 * replacement part and a child index.
 */
package de.dorrevia.mtext.tonic.dom.operation.data;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.Part;

public class ReplacePartRef extends AbstractOperationData {

	private final Part mReplacement;
	private final int mChildIndex;

	public ReplacePartRef(boolean inverted, TreePosition position, TreePosition instance, Part replacement,
			int childIndex) {
		super(inverted, position, instance);
		mReplacement = replacement;
		mChildIndex = childIndex;
	}

	public Part getReplacement() {
		return mReplacement;
	}

	public int getChildIndex() {
		return mChildIndex;
	}

}
