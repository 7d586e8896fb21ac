/*
 * Holds PoolConfig values in memory, starting from the defaults ContextAccess uses for absent
 * keys: cache size 8, idle time 180, idle check 20, wait 10, both refresh intervals 60, all flags
 * false. The setters return this so calls can be chained, e.g. new
 * DefaultPoolConfig().setSizeOfCache(4).setUseOfflineClient(true). No value is range-checked, and
 * no getter throws the ContextException it declares.
 */
package de.dorrevia.mtext.pool.config;

import de.dorrevia.util.context.ContextException;

public class DefaultPoolConfig implements PoolConfig {
	private int mSizeOfCache = 8;
	private int mMaxIdleTime = 180;
	private int mIdleCheckInterval = 20;
	private int mMaxWaitForConnectionTime = 10;
	private int mMinFolderRefreshInterval = 60;
	private int mMinMTextRefreshInterval = 60;
	private boolean mUseOfflineClient = false;
	private boolean mValidityCheckOnCheckIn = false;
	private boolean mValidityCheckOnCheckOut = false;
	private boolean mUseLegacyPoolImplementation = false;

	@Override
	public int getSizeOfCache() throws ContextException {
		return this.mSizeOfCache;
	}

	@Override
	public int getMaxIdleTime() throws ContextException {
		return this.mMaxIdleTime;
	}

	@Override
	public int getIdleCheckInterval() throws ContextException {
		return this.mIdleCheckInterval;
	}

	@Override
	public int getMaxWaitForConnectionTime() throws ContextException {
		return this.mMaxWaitForConnectionTime;
	}

	@Override
	public int getMinFolderRefreshInterval() throws ContextException {
		return this.mMinFolderRefreshInterval;
	}

	@Override
	public int getMinMTextRefreshInterval() throws ContextException {
		return this.mMinMTextRefreshInterval;
	}

	@Override
	public boolean isUseOfflineClient() throws ContextException {
		return this.mUseOfflineClient;
	}

	@Override
	public boolean isValidityCheckOnCheckIn() throws ContextException {
		return this.mValidityCheckOnCheckIn;
	}

	@Override
	public boolean isValidityCheckOnCheckOut() throws ContextException {
		return this.mValidityCheckOnCheckOut;
	}

	@Override
	public boolean isUseLegacyPoolImplementation() throws ContextException {
		return this.mUseLegacyPoolImplementation;
	}

	/**
	 * Accepts any int, including 0 or negatives that ContextAccess would reject; the pool
	 * implementation receives the value as it is.
	 */
	public DefaultPoolConfig setSizeOfCache(int sizeOfCache) {
		mSizeOfCache = sizeOfCache;
		return this;
	}

	public DefaultPoolConfig setMaxIdleTime(int maxIdleTime) {
		mMaxIdleTime = maxIdleTime;
		return this;
	}

	public DefaultPoolConfig setIdleCheckInterval(int idleCheckInterval) {
		mIdleCheckInterval = idleCheckInterval;
		return this;
	}

	/**
	 * PoolConfig documents -1 as endless waiting; other negative values are not refused here.
	 */
	public DefaultPoolConfig setMaxWaitForConnectionTime(int maxWaitForConnectionTime) {
		mMaxWaitForConnectionTime = maxWaitForConnectionTime;
		return this;
	}

	/**
	 * Setting -1 makes the getter return -1, the same result ContextAccess gives when its folder
	 * default is -1.
	 */
	public DefaultPoolConfig setMinFolderRefreshInterval(int minFolderRefreshInterval) {
		mMinFolderRefreshInterval = minFolderRefreshInterval;
		return this;
	}

	public DefaultPoolConfig setMinMTextRefreshInterval(int minMTextRefreshInterval) {
		mMinMTextRefreshInterval = minMTextRefreshInterval;
		return this;
	}

	public DefaultPoolConfig setUseOfflineClient(boolean useOfflineClient) {
		mUseOfflineClient = useOfflineClient;
		return this;
	}

	public DefaultPoolConfig setValidityCheckOnCheckIn(boolean validityCheckOnCheckIn) {
		mValidityCheckOnCheckIn = validityCheckOnCheckIn;
		return this;
	}

	public DefaultPoolConfig setValidityCheckOnCheckOut(boolean validityCheckOnCheckOut) {
		mValidityCheckOnCheckOut = validityCheckOnCheckOut;
		return this;
	}

	/**
	 * True makes ConnectionPool build the Commons-Pool implementation instead of the Guava-cache
	 * one.
	 */
	public DefaultPoolConfig setUseLegacyPoolImplementation(boolean useLegacyPoolImplementation) {
		mUseLegacyPoolImplementation = useLegacyPoolImplementation;
		return this;
	}
}
