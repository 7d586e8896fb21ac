/*
 * Immutable base for data records that describe an operation: each record carries an inverted
 * flag, the position it acts on and an instance position, all fixed in the constructor.
 */
package de.dorrevia.mtext.tonic.dom.operation.data;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;

public abstract class AbstractOperationData {

	private final boolean mInverted;
	private final TreePosition mPosition;
	private final TreePosition mInstance;

	public AbstractOperationData(boolean inverted, TreePosition position, TreePosition instance) {
		mInverted = inverted;
		mPosition = position;
		mInstance = instance;
	}

	public boolean isInverted() {
		return mInverted;
	}

	public TreePosition getPosition() {
		return mPosition;
	}

	public TreePosition getInstance() {
		return mInstance;
	}

}
