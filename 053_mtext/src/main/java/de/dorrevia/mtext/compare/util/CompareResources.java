package de.dorrevia.mtext.compare.util;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.compare.impl.CompCtxUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Properties;
import java.util.ServiceConfigurationError;

/**
 * This util class can be used by a comparator for creating and dealing with
 * additional resources that is created for compare purposes only.
 */
public class CompareResources {

	private static final Log LOG = LogFactory.getLog(CompareResources.class);

	// Diff resources propeties.
	private static final String COMPARE_SERVER_RESOURCES_DIR = "compare_server_resources_dir";
	private static final String COMPARE_SERVER_RESOURCES_DIR_EXPIRATION = "compare_server_resources_dir_expiration";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86400000 ms, which is one day.
	 */
	private static final long DEFAULT_COMPARE_SERVER_RESOURCES_DIR_EXPIRATION = 86400000;

	/**
	 * The cleaner deletes only files with this prefix and a ".zip" ending, which is the name
	 * getResourceFile builds. Other files in the directory are kept.
	 */
	private static final String RESOURCES_FILENAME_PREFIX = "CompareServerResources_";

	private static CompareResources mInstance;


	/**
	 * Periodically removes resource files that are older than the configured
	 * expiration time.
	 */
	private static final class ResourceDirCleaner implements Runnable {

		@Override
		public void run() {
			LOG.debug("Starting resource dir cleaner.");
			try {
				while (true) {
					// If the directory cannot be listed, listFiles returns null. The loop below
					// then throws, which ends the thread through the generic catch, and the next
					// getInstance call starts a new cleaner.
					File[] mFiles = mInstance.mResourcesDir.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							if (name.startsWith(RESOURCES_FILENAME_PREFIX) && name.endsWith(".zip")) return true;
							return false;
						}
					});
					// Delete expired files.
					for (File file : mFiles) {
						// A file expires once its last change is more than mExpiration ms old.
						// With the default, a file last changed at 10:00 is removed on the first
						// pass after 10:00 the next day.
						if (file.exists() && (file.lastModified() + mInstance.mExpiration < System.currentTimeMillis())) {
							LOG.debug("Deleting expired resources file: " + file.getAbsolutePath());
							// The result of delete is ignored. A file that stays is tried again on
							// the next pass.
							file.delete();
						}
					}
					// There is one pass about every 10 seconds, so a file can outlive its
					// expiration by up to that long plus the time a pass takes.
					Thread.sleep(10000);// Delay for short while.
				}
			} catch (InterruptedException intEx) {
				// Interrupting the thread is the way to stop the loop, and the thread then ends.
				LOG.debug("Interrupting resource dir cleaner.");
			} catch (Exception ex) {
				LOG.error("The resource dir cleaner terminated due to an error: " + ex.getMessage(), ex);
			}
		}
	}

	private Thread mCleaner = null;
	private File mResourcesDir = null;
	private long mExpiration = DEFAULT_COMPARE_SERVER_RESOURCES_DIR_EXPIRATION;


	private CompareResources() throws IOException {
		configure();
	}

	public static CompareResources getInstance() {
		if (mInstance == null) {
			try {
				mInstance = new CompareResources();
			} catch (IOException ioExc) {
				throw new ServiceConfigurationError("Unable to create CompareResources instance.", ioExc);
			}
		}
		// Each call restarts the cleaner if it was never started or has died, so a cleaner that
		// stopped on an error comes back on the next call.
		mInstance.runCleaner();
		return mInstance;
	}

	private void runCleaner() {
		// Only one cleaner runs per instance while the current one is alive.
		if (mCleaner == null || !mCleaner.isAlive()) {
			mCleaner = new Thread(new ResourceDirCleaner());
			mCleaner.start();
		}
	}

	/**
	 * Provides known temporary resource file on the server.
	 * 
	 * @param resourceID
	 *            the key to search for a known resource file; any path part
	 *            is stripped
	 * @return the temporary resource file on the server for this key
	 */
	@SuppressFBWarnings({ "SECPTI" })
	public File getResourceFile(String resourceID) {
		// Only the part after the last '/' or '\' is kept.
		// For example, "x/y/42" gives "CompareServerResources_42.zip".
		int idx = Math.max(resourceID.lastIndexOf('/'), resourceID.lastIndexOf('\\'));
		if (idx > -1) {
			resourceID = resourceID.substring(idx + 1);
		}
		LOG.debug("Get resource file with resourceID=" + resourceID);
		String resourcesFilename = RESOURCES_FILENAME_PREFIX + resourceID + ".zip";
		// Only the path is built here. The file may not exist yet.
		return new File(mResourcesDir, resourcesFilename);
	}

	private void configure() throws IOException {
		LOG.debug("Configure properties for CompareResources.");
		Properties properties = loadProperties();

		mResourcesDir = CompCtxUtils.getWorkDirectory("CompareResources", COMPARE_SERVER_RESOURCES_DIR);
		LOG.debug("Compare server resources dir: " + mResourcesDir.getAbsolutePath());

		// Find out diff resources dir expiration time.
		try {
			// parseUnsignedLong rejects negative or non-numeric values, which fall back to the
			// default in the catch below.
			Long expiration = Long.parseUnsignedLong(
					CompCtxUtils.getProperty(properties, COMPARE_SERVER_RESOURCES_DIR_EXPIRATION,
							Long.toString(DEFAULT_COMPARE_SERVER_RESOURCES_DIR_EXPIRATION)));
			mExpiration = expiration;
		} catch (Exception ex) {
			LOG.error("Could not parse property \"" + COMPARE_SERVER_RESOURCES_DIR_EXPIRATION + "\", using default: "
					+ DEFAULT_COMPARE_SERVER_RESOURCES_DIR_EXPIRATION, ex);
			mExpiration = DEFAULT_COMPARE_SERVER_RESOURCES_DIR_EXPIRATION;
		}
		LOG.debug("Compare server resources dir expiration: " + mExpiration + " ms");
	}

	private static Properties loadProperties() throws IOException {
		return CompCtxUtils.loadProperties();
	}
}
