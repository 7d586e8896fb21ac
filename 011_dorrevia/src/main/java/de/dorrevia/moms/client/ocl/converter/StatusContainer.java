package de.dorrevia.moms.client.ocl.converter;

/**
 * Holds the on/off status of a target or page operation for the current page (1 on, 0 off) and
 * the status it takes from the next page on; commitPage makes the new status the current one.
 */
public abstract class StatusContainer {

	private int status;

	private int newStatus;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getNewStatus() {
		return newStatus;
	}

	public void setNewStatus(int newStatus) {
		this.newStatus = newStatus;
	}

	public void commitPage() {
		status = newStatus;
	}
}
