/*
 * Reads pool settings from a Context section addressed by a path of section names, using built-in
 * defaults for absent keys and checking each value's range. Every getter queries the Context
 * again, so nothing is cached, and a bad value raises ContextException at whichever call reads it.
 * The constructor supplies the two refresh-interval defaults; a folder default of -1 bypasses the
 * Context entirely.
 */
package de.dorrevia.mtext.pool.config;

import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextBooleanFormatException;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.context.ContextNumberFormatException;

public class ContextAccess implements PoolConfig {

	private static final String SIZE_OF_CACHE = "sizeOfCache";

	private static final String MAX_IDLE_TIME = "maxIdleTime";

	private static final String IDLE_CHECK_INTERVAL = "idleCheckInterval";

	private static final String MAX_WAIT_FOR_CONNECTION_TIME = "maxWaitForConnectionTime";

	private static final String MIN_FOLDER_REFRESH_INTERVAL = "minFolderRefreshInterval";

	private static final String MIN_MTEXT_REFRESH_INTERVAL = "minMTextRefreshInterval";

	private static final String USE_OFFLINE_CLIENT = "useOfflineClient";

	private static final String VALIDITY_CHECK_ON_CHECKOUT = "validityCheckOnCheckOut";

	private static final String VALIDITY_CHECK_ON_CHECKIN = "validityCheckOnCheckIn";

	/**
	 * The section path is passed unchanged to each Context lookup.
	 */
	private final String[] mRootSection;

	private final int mMinMTextRefreshIntervalDefault;

	private final int mMinFolderRefreshIntervalDefault;

	private final Context mContext;

	public ContextAccess(Context context, String[] rootSection) {
		// Both refresh defaults are 60 here, the same as in DefaultPoolConfig.
		this(context, rootSection, 60, 60);
	}

	public ContextAccess(Context context, String[] rootSection,
			int minMTextRefreshIntervalDefault,
			int minFolderRefreshIntervalDefault) {
		mContext = context;
		mRootSection = rootSection;
		mMinMTextRefreshIntervalDefault = minMTextRefreshIntervalDefault;
		mMinFolderRefreshIntervalDefault = minFolderRefreshIntervalDefault;
	}

	@Override
	public int getSizeOfCache() throws ContextException {
		// Default 8; zero or below is rejected, e.g. sizeOfCache=0 throws "Invalid value for
		// sizeOfCache: 0".
		final int result = getInteger(SIZE_OF_CACHE, 8);
		positiveIntRequired(SIZE_OF_CACHE, result);
		return result;
	}

	@Override
	public int getMaxIdleTime() throws ContextException {
		final int result = getInteger(MAX_IDLE_TIME, 180);
		positiveIntRequired(MAX_IDLE_TIME, result);
		return result;
	}

	@Override
	public int getIdleCheckInterval() throws ContextException {
		final int result = getInteger(IDLE_CHECK_INTERVAL, 20);
		positiveIntRequired(IDLE_CHECK_INTERVAL, result);
		return result;
	}

	@Override
	public int getMaxWaitForConnectionTime() throws ContextException {
		// Default 10; the accepted results are -1 and anything from 0 up, e.g. -1 and 0 pass while
		// -2 throws.
		final int result = getInteger(MAX_WAIT_FOR_CONNECTION_TIME, 10);

		// -1 is accepted as a special value
		if (result != -1) {
			positiveOrZeroIntRequired(MAX_WAIT_FOR_CONNECTION_TIME, result);
		}
		return result;
	}

	@Override
	public int getMinFolderRefreshInterval() throws ContextException {
		// With a constructor default of -1 the method returns -1 without reading the Context, so a
		// configured minFolderRefreshInterval is not used; any other default serves only as the
		// fallback, and the value read must be 0 or more.
		if (mMinFolderRefreshIntervalDefault == -1) {
			return -1;
		}
		final int result = getInteger(MIN_FOLDER_REFRESH_INTERVAL, mMinFolderRefreshIntervalDefault);
		positiveOrZeroIntRequired(MIN_FOLDER_REFRESH_INTERVAL, result);
		return result;
	}

	@Override
	public int getMinMTextRefreshInterval() throws ContextException {
		// Unlike the folder interval, a -1 default here still goes to getInteger and, when the key
		// is absent, fails the non-negative check.
		final int result = getInteger(MIN_MTEXT_REFRESH_INTERVAL, mMinMTextRefreshIntervalDefault);
		positiveOrZeroIntRequired(MIN_MTEXT_REFRESH_INTERVAL, result);
		return result;
	}

	@Override
	public boolean isUseOfflineClient() throws ContextException {
		return getBoolean(USE_OFFLINE_CLIENT, false);
	}

	@Override
	public boolean isValidityCheckOnCheckIn() throws ContextException {
		return getBoolean(VALIDITY_CHECK_ON_CHECKIN, false);
	}

	@Override
	public boolean isValidityCheckOnCheckOut() throws ContextException {
		return getBoolean(VALIDITY_CHECK_ON_CHECKOUT, false);
	}

	/**
	 * Public pass-throughs with no range check; callers using them directly get raw values.
	 */
	public int getInteger(String keyName, int defaultValue)
			throws ContextNumberFormatException {
		return mContext.getInteger(mRootSection, keyName, defaultValue);
	}

	public boolean getBoolean(String keyName, boolean defaultValue)
			throws ContextBooleanFormatException {
		return mContext.getBoolean(mRootSection, keyName, defaultValue);
	}

	/**
	 * Rejects 0 and below; the message names the key and the offending value.
	 */
	private void positiveIntRequired(String key, int value)
			throws ContextException {
		if (value <= 0) {
			throw new ContextException("Invalid value for " + key + ": "
					+ value);
		}
	}

	/**
	 * Rejects only negative values, so 0 is allowed.
	 */
	private void positiveOrZeroIntRequired(String key, int value)
			throws ContextException {
		if (value < 0) {
			throw new ContextException("Invalid value for " + key + ": "
					+ value);
		}
	}

	@Override
	public boolean isUseLegacyPoolImplementation() throws ContextException {
		// Defaults to false, which makes ConnectionPool build the Guava-cache implementation.
		return getBoolean("useLegacyPoolImplementation", false);
	}

}
