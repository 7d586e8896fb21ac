package de.dorrevia.moms;

import java.io.Serializable;
import java.util.Date;

/**
 * State of the mtext resource store, given by the timestamp it was valid at. The Date is kept as
 * passed and returned as is.
 */
public class MtextResourceStoreState implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Date timestamp;

	public MtextResourceStoreState(Date timestamp) {
		this.timestamp = timestamp;
	}

	public Date getTimestamp() {
		return this.timestamp;
	}

	public String toString() {
		return "MtextResourceStoreState: " + this.timestamp;
	}
}
