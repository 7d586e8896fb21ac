package de.dorrevia.mtext.client.impl.server;

import java.util.Date;

/**
 * Timestamps deciding when activation, refresh or user updates are needed.
 */
public final class RefreshTimestamps {
	/**
	 * Timestamp of the last activation check. Not persisted.
	 */
	private transient Date mLastActivation;

	/**
	 * Timestamp when the last refresh has been done.
	 */
	private long mLastRefresh;

	/**
	 * Last known date on which the user has updated any of the resources.
	 */
	private Date mLastUserUpdate;

	public Date getLastActivation() {
		return mLastActivation;
	}

	public Date getLastUserUpdate() {
		return mLastUserUpdate;
	}

	/**
	 * A null date never triggers activation. Only a strictly newer date is stored and returns
	 * true, so an equal date is reported once.
	 */
	public synchronized boolean needActivation(Date lastActivation) {
		if (lastActivation == null) {
			return false;
		}

		if (mLastActivation == null || mLastActivation.before(lastActivation)) {
			mLastActivation = lastActivation;
			return true;
		} else {
			return false;
		}
	}

	public synchronized boolean needRefresh(long timeout) {
		long now = System.currentTimeMillis();

		// Refresh is due once timeout milliseconds have passed since mLastRefresh. Example: last
		// refresh 1000, timeout 60000, now 50000 gives -10000 < 1000, no refresh; at 62000, 2000
		// >= 1000, refresh. Starting at 0, the first check is due at once.
		if (now - timeout < mLastRefresh) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Has the same effect as updateLastRefreshTimestamp.
	 */
	public synchronized void resetLastRefresh() {
		mLastRefresh = System.currentTimeMillis();
	}

	public synchronized void updateLastRefreshTimestamp() {
		mLastRefresh = System.currentTimeMillis();
	}

	/**
	 * Check whether the given user update date is newer than the one stored,
	 * and remember it if so.
	 * 
	 * @param lastUserUpdate
	 *            Last update of the tree
	 * @return If true the given date is newer than the one previously
	 *         saved.
	 */
	public synchronized boolean needUserUpdate(Date lastUserUpdate) {
		if (lastUserUpdate == null) {
			return false;
		}

		if (mLastUserUpdate == null || mLastUserUpdate.before(lastUserUpdate)) {
			mLastUserUpdate = lastUserUpdate;
			return true;
		} else {
			return false;
		}
	}
}
