/*
 * Base for eraser parameter entries; it holds a numeric id that defaults to -1 until set.
 */
package de.dorrevia.moms.configuration.model.eraser;

import de.dorrevia.moms.configuration.model.Node;

import java.io.Serializable;

public class EraserParameters extends Node implements Serializable {

	private static final long serialVersionUID = 1L;

	private long timedEraserId = -1;


	public long getTimedEraserId() {
		return timedEraserId;
	}


	public void setTimedEraserId(long timedEraserId) {
		this.timedEraserId = timedEraserId;
	}


	/**
	 * Returns toString, so each subclass's own description comes back.
	 */
	public String getLocalizedString() {
		return toString();
	}

}
