/*
 * Turns a readiness-check task result from the server into two status views, one for M/TEXT and
 * one for M/USER. Each view reads all its values from the task result once, in its constructor,
 * and holds them in final fields. A component counts as ready when its error string is null or its
 * flag is set, and isReady combines the parts. toString joins the M/TEXT report, which ends in a
 * newline, with the M/USER report, giving multi-line text with indented fields.
 */
package de.dorrevia.mtext.client;

import de.dorrevia.mtext.api.ReadinessCheckResult;
import de.dorrevia.mtext.clientserver.TaskResultReadinessCheck;

/**
 * Holds the values of a M/TEXT readiness check result.
 */
public class ReadinessCheckResultImpl implements ReadinessCheckResult {
	private final MTextStatusImpl mMTextStatus;
	private final MUserStatusImpl mMUserStatus;

	/**
	 * values must be non-null, because both views call its getters at once; changes made to it
	 * afterwards are not seen here.
	 */
	public ReadinessCheckResultImpl(TaskResultReadinessCheck values) {
		mMTextStatus = new MTextStatusImpl(values);
		mMUserStatus = new MUserStatusImpl(values);
	}

	public MTextStatus getMTextStatus() {
		return mMTextStatus;
	}

	public MUserStatus getMUserStatus() {
		return mMUserStatus;
	}

	/**
	 * True only when the M/TEXT notification channel and database are ready and M/USER has no
	 * connection error; for example, a working database with notifications down gives false.
	 */
	public boolean isReady() {
		if (mMTextStatus.isNotificationClientReady() && mMTextStatus.isDatabaseReady() && mMUserStatus.isReady()) {
			return true;
		}
		return false;
	}

	private static class MUserStatusImpl implements MUserStatus {
		private final String mVersion;
		private final String mUserConnectionError;
		/**
		 * Read in every case, but toString shows it only when there is no connection error.
		 */
		private final int mUserDatabaseSchemaVersion;

		public MUserStatusImpl(TaskResultReadinessCheck values) {
			mVersion = values.getUserVersion();
			mUserConnectionError = values.getUserConnectError();
			mUserDatabaseSchemaVersion = values.getUserDatabaseSchemaVersion();
		}

		public String getVersion() {
			return mVersion;
		}

		/**
		 * Any non-null error text, even an empty one, means not ready.
		 */
		public boolean isReady() {
			if (mUserConnectionError == null) {
				return true;
			}
			return false;
		}

		public String getConnectionError() {
			return mUserConnectionError;
		}

		public int getDatabaseSchemaVersion() {
			return mUserDatabaseSchemaVersion;
		}

		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();
			result.append("M/USER ");
			// On error the schema version is omitted, and the error text follows the version.
			if (mUserConnectionError != null) {
				result.append("ERROR");
				result.append("\n    Version:                 ");
				result.append(mVersion);
				result.append("\n    Database:                ERROR ");
				result.append(mUserConnectionError);
			} else {
				result.append("READY ");
				result.append("\n    Version:                 ");
				result.append(mVersion);
				result.append("\n    Database Schema Version: ");
				result.append(mUserDatabaseSchemaVersion);
			}
			// No trailing newline, unlike the M/TEXT report.
			return result.toString();
		}
	}

	private static class MTextStatusImpl implements MTextStatus {
		private final String mVersion;
		private final boolean mNotificationClientConnected;
		private final String mDatabaseConnectionError;
		private final String mDatabaseName;
		private final String mDatabaseDescription;
		private final int mDatabaseSchemaVersion;
		/**
		 * Whether the text configuration was found; toString shows it as READY or NOT FOUND.
		 */
		private final boolean mConfigurationReady;

		public MTextStatusImpl(TaskResultReadinessCheck values) {
			mVersion = values.getServerVersion();
			mNotificationClientConnected = values.isNotificationsConnected();
			mDatabaseConnectionError = values.getDatabaseConnectError();
			mDatabaseName = values.getDatabaseName();
			mDatabaseDescription = values.getDatabaseDescription();
			mDatabaseSchemaVersion = values.getDatabaseSchemaVersion();
			mConfigurationReady = values.isTextConfReady();
		}

		/**
		 * Requires all three checks, configuration included.
		 */
		public boolean isReady() {
			if (isDatabaseReady() && isNotificationClientReady() && isConfigurationReady()) {
				return true;
			}
			return false;
		}

		public String getVersion() {
			return mVersion;
		}

		public boolean isNotificationClientReady() {
			return mNotificationClientConnected;
		}

		public boolean isDatabaseReady() {
			if (mDatabaseConnectionError == null) {
				return true;
			}
			return false;
		}

		public String getDatabaseConnectionError() {
			return mDatabaseConnectionError;
		}

		public String getDatabaseName() {
			return mDatabaseName;
		}

		public String getDatabaseDescription() {
			return mDatabaseDescription;
		}

		public int getDatabaseSchemaVersion() {
			return mDatabaseSchemaVersion;
		}

		public boolean isConfigurationReady() {
			return mConfigurationReady;
		}

		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();
			result.append("M/TEXT ");
			// The header reads ERROR if the database, notifications or configuration fails, and
			// the details follow either way.
			if (isReady() == false) {
				result.append("ERROR ");
			} else {
				result.append("READY ");
			}
			result.append("\n    Version:                 ");
			result.append(mVersion);
			appendNotificationInfo(result);
			result.append("\n    Configuration:           ");
			result.append(isConfigurationReady() ? "READY" : "NOT FOUND");
			appendDatabaseInfo(result);
			result.append("\n");
			return result.toString();
		}

		private void appendNotificationInfo(StringBuilder result) {
			result.append("\n    JMS Notifications:       ");
			result.append(mNotificationClientConnected ? "READY" : "NOT CONNECTED");
		}

		private void appendDatabaseInfo(StringBuilder result) {
			// With an error only the error text is shown; name, description and schema version
			// appear only when the database connected.
			if (mDatabaseConnectionError != null) {
				result.append("\n    Database:                ERROR ");
				result.append(mDatabaseConnectionError);
			} else {
				result.append("\n    Database Name:           ");
				result.append(mDatabaseName);
				result.append("\n    Database Description:    ");
				result.append(mDatabaseDescription);
				result.append("\n    Database Schema Version: ");
				result.append(mDatabaseSchemaVersion);
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		// The M/TEXT report ends with a newline, so the M/USER report starts on its own line.
		result.append(mMTextStatus.toString());
		result.append(mMUserStatus.toString());
		return result.toString();
	}
}
