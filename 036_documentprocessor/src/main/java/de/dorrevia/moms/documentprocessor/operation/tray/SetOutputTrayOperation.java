/*
 * An immutable page operation that names an output tray as a string, with equals and hashCode
 * based on that value, so operations for the same tray name compare equal.
 */
package de.dorrevia.moms.documentprocessor.operation.tray;

import de.dorrevia.moms.documentprocessor.operation.PageOperation;

import java.io.Serializable;

public class SetOutputTrayOperation implements PageOperation, Serializable {
	private final String mOutputTray;

	public SetOutputTrayOperation(String outputTray) {
		mOutputTray = outputTray;
	}

	public String toString() {
		return getClass().getSimpleName() + ": " + mOutputTray;
	}

	public String getOutputTray() {
		return mOutputTray;
	}

	/**
	 * A null tray equals only another null tray. Otherwise String.equals decides, so "A" and "a"
	 * count as different trays.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof SetOutputTrayOperation)) {
			return false;
		}
		SetOutputTrayOperation s = (SetOutputTrayOperation) o;
		if (mOutputTray == null) {
			return s.mOutputTray == null;
		} else {
			return mOutputTray.equals(s.mOutputTray);
		}
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mOutputTray == null) ? 0 : mOutputTray.hashCode());
		return result;
	}
}
