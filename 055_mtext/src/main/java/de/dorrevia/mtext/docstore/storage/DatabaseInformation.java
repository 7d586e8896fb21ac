/*
 * Immutable holder for a database's identity, name, description, schema version, two integer
 * settings and an optional secret. verifySchemaVersion compares the stored version with
 * Database.EXPECTED_SCHEMA_VERSION.
 */
package de.dorrevia.mtext.docstore.storage;

public class DatabaseInformation {

	public static final int NOT_AVAILABLE = 0;

	private final String mGUID;

	private final String mDatabaseName;

	private final String mDescription;

	private final int mSchemaVersion;

	private final int mAllowUncommitted;

	private final int mUseActivationPackages;

	private final String mSecret;


	public DatabaseInformation(String guid, String databaseName, String databaseDescription, int databaseSchemaVersion,
		int allowUncommitted, int useActivationPackages) {

		// Delegates with a null secret, so getSecret returns null for objects built this way.
		this(guid, databaseName, databaseDescription, databaseSchemaVersion, allowUncommitted, useActivationPackages,
			null);
	}


	public DatabaseInformation(String guid, String databaseName, String databaseDescription, int databaseSchemaVersion,
		int allowUncommitted, int useActivationPackages, String secret) {

		mGUID = guid;
		mDatabaseName = databaseName;
		mDescription = databaseDescription;
		mSchemaVersion = databaseSchemaVersion;
		mAllowUncommitted = allowUncommitted;
		mUseActivationPackages = useActivationPackages;
		mSecret = secret;
	}


	public int getUseActivationPackages() {
		return mUseActivationPackages;
	}


	public String getGUID() {
		return mGUID;
	}


	public String getDatabaseName() {
		return mDatabaseName;
	}


	public String getDescription() {
		return mDescription;
	}


	public int getSchemaVersion() {
		return mSchemaVersion;
	}


	public int getAllowUncommitted() {
		return mAllowUncommitted;
	}


	public void verifySchemaVersion() throws StorageException {

		final int expectedSchemaVersion = Database.EXPECTED_SCHEMA_VERSION;

		// Only a version below the expected one fails. For example, a stored 31 throws "Invalid
		// schema version 31 (expected: 32)", while 32 or 33 passes silently.
		if (expectedSchemaVersion > getSchemaVersion()) {
			throw new StorageException("Verification of the database " + getDatabaseName() + " has failed."
				+ " Invalid schema version " + getSchemaVersion() + " (expected: " + expectedSchemaVersion + ").");
		}
	}


	public String getSecret() {
		return mSecret;
	}
}
