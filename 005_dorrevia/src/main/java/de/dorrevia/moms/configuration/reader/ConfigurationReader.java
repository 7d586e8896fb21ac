/*
 * Reads the server configuration from a URL taken from the base Configuration, a URL string or a
 * stream, and either hashes the raw XML bytes or builds the model Configuration from it. The URL
 * loaders open the stream, parse it to a DOM element, let NodeResolver produce an updated root,
 * strip namespaces and hand the result to ConfigurationParser. The stream loader calls the
 * parser's own stream method and skips the DOM steps. Every loader then checks the temp collect
 * root folder and applies the M/OMS entries. The class keeps no instance state, and most failures
 * are logged before surfacing as ConfigurationException.
 */
package de.dorrevia.moms.configuration.reader;

import de.dorrevia.base.configuration.Configuration;
import de.dorrevia.base.configuration.ConfigurationEntryDescriptor;
import de.dorrevia.base.configuration.ParseException;
import de.dorrevia.logging.Level;
import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.ConfigurationParser;
import de.dorrevia.moms.configuration.DOMforConfigurationParser;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.datastorage.api.StoragePath;
import de.dorrevia.moms.datastorage.api.exceptions.InvalidStoragePathUri;
import de.dorrevia.moms.logging.ExceptionLogger;
import de.dorrevia.sysconf.ConfigurationSysConfDescriptors;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

/**
 * Helper class for reading configuration from configuration server location.
 *
 */
public class ConfigurationReader {

	private static final Log LOGGER = LogFactory.getLog("MOMS.SERVER.CONFIGURATION");

	public URL getConfigurationURL() throws ConfigurationException {
		// Declared before the try so the catch can put the offending string into its log line and
		// exception message.
		String url = null;
		try {
			url = getConfigurationUrlAsString();
			return new URL(url);
		} catch (MalformedURLException e) {
			LOGGER.log(Level.FATAL, "getConfigurationURL - Error creating URL " + url + " - " + e.getMessage());
			throw new ConfigurationException("Error creating URL " + url + ": " + e.getMessage(), e);
		}
	}

	public String getConfigurationUrlAsString() throws ConfigurationException {
		String url = null;
		try {
			// A ParseException from resolving the entry is logged at FATAL and rethrown as
			// ConfigurationException, naming the descriptor key.
			url = Configuration.getInstance().resolve(ConfigurationSysConfDescriptors.CONFIGURATION_URL);
			return url;
		} catch (ParseException e) {
			String descriptorKey = ConfigurationSysConfDescriptors.CONFIGURATION_URL.getKey();
			LOGGER.log(Level.FATAL, "getConfigurationURL - Error loading " + descriptorKey + " entry - " + e.getMessage());
			throw new ConfigurationException("Error loading " + descriptorKey + " entry: " + e.getMessage(), e);
		}
	}

	/**
	 * Get hash code of current configuration XML.
	 */
	@SuppressFBWarnings("SECSSSRFUC")
	public int getHashCodeOfCurrentConfiguration() throws ConfigurationException {
		// Hashes the exact bytes served at the URL, so any change, even in whitespace, usually
		// gives a different value. Equal content always hashes equally, but different content can
		// collide.
		try {
			// read xml
			URL configurationURL = getConfigurationURL();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// Opened before the inner try: if opening fails there is nothing to close, and the
			// outer catch handles the IOException.
			InputStream inputStream = new BufferedInputStream(configurationURL.openStream());
			try {
				byte[] buffer = new byte[1024];
				int rLength = 0;
				// read returns -1 only at end of stream, so a zero-length read simply loops again.
				while ((rLength = inputStream.read(buffer)) > -1) {
					output.write(buffer, 0, rLength);
				}
				output.close();

				// hash code of XML
				return Arrays.hashCode(output.toByteArray());
			} finally {
				// Runs even when reading fails, so the connection is released before the exception
				// is converted.
				inputStream.close();
			}
		} catch (IOException e) {
			// Any IOException from resolving, opening or reading is wrapped, logged at FATAL
			// through ExceptionLogger, and the returned exception is thrown.
			throw ExceptionLogger.logException(new ConfigurationException("Error reading configuration XML.", e), LOGGER, Level.FATAL);
		}
	}

	public de.dorrevia.moms.configuration.model.Configuration loadMomsConfiguration() throws ConfigurationException {
		LOGGER.log(Level.DEBUG, "Loading Configuration from URL.");
		URL configurationURL = getConfigurationURL();
		return loadMomsConfiguration(configurationURL);
	}

	/**
	 * Shared by both public URL loaders, so parsing, validation and the M/OMS entries are applied
	 * the same way for both.
	 */
	@SuppressFBWarnings("SECSSSRFUC")
	private de.dorrevia.moms.configuration.model.Configuration loadMomsConfiguration(URL configurationURL) throws ConfigurationException {
		de.dorrevia.moms.configuration.model.Configuration configuration;
		try {
			InputStream inputStream = configurationURL.openStream();
			try {
				Element rootElement = ConfigurationParser.getConfigurationAsElement(inputStream);
				NodeResolver nodeResolver = new NodeResolver(rootElement);
				// Converts the root returned by NodeResolver rather than the raw parsed element.
				DOMforConfigurationParser configurationDOM = DOMforConfigurationParser.fromDOMWithoutNamespaces(nodeResolver.getUpdatedRootElement());
				configuration = new ConfigurationParser().loadMomsConfigurationFromDomNode(configurationDOM);
				// Checks the folder named in the XML before the M/OMS lookup, which may replace it
				// and is checked again there.
				validateTempCollectRootFolder(configuration.getTempCollectRootFolderName());

				// Use collect root folder from sysconf.ini if specified
				setCollectRootFolderNameFromIni(configuration);
			} catch (ConfigurationException e) {
				LOGGER.error("loadMomsConfiguration - error loading configuration by ConfigurationParser.", e);
				throw e;
			} finally {
				// A failed close is only logged, so it cannot hide the loaded result or an
				// exception already being thrown.
				try {
					inputStream.close();
				} catch (IOException e) {
					LOGGER.log(Level.ERROR, "loadMomsConfiguration - Error on closing input stream - " + e.getMessage());
				}
			}
		} catch (IOException e) {
			// Catches IOExceptions from opening the stream or any other inner step that the inner
			// catch blocks do not handle.
			LOGGER.log(Level.ERROR, "loadMomsConfiguration - Error on opening URL stream " + configurationURL + " - " + e.getMessage());
			throw new ConfigurationException("Error on opening URL stream " + configurationURL + ": ", e);
		}
		return configuration;
	}

	/**
	 * Takes the URL from the caller instead of the base Configuration; a malformed string fails
	 * before any stream is opened.
	 */
	public de.dorrevia.moms.configuration.model.Configuration loadMomsConfiguration(String configurationUrl) throws ConfigurationException {
		try {
			URL configurationURL = new URL(configurationUrl);
			return loadMomsConfiguration(configurationURL);
		} catch (MalformedURLException e) {
			LOGGER.log(Level.FATAL, "getConfigurationURL - Error creating URL " + configurationUrl + " - " + e.getMessage());
			throw new ConfigurationException("Error creating URL " + configurationUrl + ": " + e.getMessage(), e);
		}
	}

	/**
	 * This method does not close the given stream.
	 */
	public de.dorrevia.moms.configuration.model.Configuration loadMomsConfigurationFromStream(InputStream inputStream) throws ConfigurationException {
		de.dorrevia.moms.configuration.model.Configuration configuration;
		try {
			configuration = new ConfigurationParser().loadMomsConfigurationFromStream(inputStream);
			validateTempCollectRootFolder(configuration.getTempCollectRootFolderName());

			// Use collect root folder from sysconf.ini if specified
			setCollectRootFolderNameFromIni(configuration);
		} catch (ConfigurationException e) {
			LOGGER.error("loadMomsConfiguration - error loading configuration by ConfigurationParser.", e);
			throw e;
		}

		return configuration;
	}

	public List<Parameter> getSystemParameters() throws ConfigurationException {
		return ConfigurationParser.getSystemParameters();
	}

	public void setCollectRootFolderNameFromIni(de.dorrevia.moms.configuration.model.Configuration configuration) throws ConfigurationException {
		try {
			// The model's current value goes into the descriptor, so the caller's comment holds
			// that it stays in place when the entry is not specified.
			configuration.setCollectRootFolderName((String) Configuration.getInstance()
					.resolve(new ConfigurationEntryDescriptor("M/OMS", "collectRootFolder", String.class, configuration.getCollectRootFolderName(), null)));
			String tempCollectRootFolderName = (String) Configuration.getInstance().resolve(new ConfigurationEntryDescriptor("M/OMS", "tempCollectRootFolder",
					String.class, configuration.getTempCollectRootFolderName(), null));
			// Checked before being stored, so an invalid value never reaches the model. The
			// collect root folder itself gets no such check.
			validateTempCollectRootFolder(tempCollectRootFolderName);
			configuration.setTempCollectRootFolderName(tempCollectRootFolderName);
		} catch (ParseException e) {
			throw new ConfigurationException(e);
		}
	}

	private void validateTempCollectRootFolder(String tempCollectRootFolderName) throws ConfigurationException {
		// Null, empty or whitespace-only names count as unset and pass.
		if (StringUtils.isBlank(tempCollectRootFolderName)) {
			return;
		}
		try {
			// Any parsed path whose storage type is not FILE_SYSTEM is rejected.
			if (StoragePath.buildOrThrow(tempCollectRootFolderName).storageType() != StoragePath.StorageType.FILE_SYSTEM) {
				throw new ConfigurationException("Only file system paths are allowed for 'tempCollectRootFolder'");
			}
		} catch (InvalidStoragePathUri e) {
			// A name that cannot be parsed as a storage path is also reported as
			// ConfigurationException.
			throw new ConfigurationException(e);
		}

	}

}
