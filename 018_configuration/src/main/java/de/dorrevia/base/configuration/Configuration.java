package de.dorrevia.base.configuration;

import de.dorrevia.base.configuration.constraints.IValueConstraint;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.seriem.SerieMContext;

import java.lang.reflect.Array;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads typed configuration values described by ConfigurationEntryDescriptor from a Context,
 * applying defaults and value constraints.
 */
public class Configuration
{
	private static Logger mLog = LogManager.getLogger(Configuration.class);

	/**
	 * Reference to the current Configuration object (singleton)
	 */
	protected static Configuration mInstance = null;

	/**
	 * The context variable to be used for reading configuration variables
	 */
	protected Context mContext;

	/**
	 * Initializes the Configuration object with the given context.
	 *
	 * @param context the context variable to be used for reading configuration variables
	 */
	public Configuration(Context context) {
		mContext = context;
	}

	/**
	 * Implements the Configuration singleton. Loads the SerieMContext if not loaded already.
	 *
	 * @return the current Configuration object
	 */
	public static Configuration getInstance() {
		try {
			// The instance is created lazily on first use; any exception while loading the context
			// is wrapped in a RuntimeException, so callers need no checked handling.
			if (mInstance != null)
				return mInstance;
			return mInstance = new Configuration(SerieMContext.getInstance());
		}
		catch (Exception e) {
			throw new RuntimeException("Error while reading configuration file", e);
		}
	}

	/**
	 * Reloads the configuration by creating a new Configuration object with a freshly loaded context.
	 * <br><br>
	 * Warning: This forces the Configuration singleton to create a new Configuration object. This method should be
	 * used only if absolutely necessary, and references to the Configuration singleton should not continue to use the
	 * previously existing Configuration object if possible.
	 */
	public static void reloadConfiguration() {
		// Clearing the field first makes getInstance build a new object; objects obtained earlier
		// keep their old context.
		mInstance = null;
		getInstance();
	}

	/**
	 * Returns the context used by the configuration
	 */
	public Context getContext() { return mContext; }

	/**
	 * Tries to parse the value of the specified configuration entry and returns it. Returns the default value specified
	 * in the field descriptor if the configuration entry is not set. Throws a RuntimeException if the configuration entry
	 * cannot be parsed as its type.
	 *
	 * @param <T> the type of the configuration entry
	 * @param entryDescriptor the entry descriptor for the configuration entry
	 * @return the parsed configuration value
	 */
	public <T> T resolveRE(ConfigurationEntryDescriptor<T> entryDescriptor) throws RuntimeException {
		try {
			// Uses the descriptor's own default; a ParseException becomes an unchecked
			// RuntimeException with the original as cause.
			return resolve(entryDescriptor, entryDescriptor.getDefaultValue());
		}
		catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Tries to parse the value of the specified configuration entry and returns it.
	 *
	 * @param <T> the type of the configuration entry
	 * @param entryDescriptor the entry descriptor for the configuration entry
	 * @return the parsed configuration value
	 */
	public <T> T resolve(ConfigurationEntryDescriptor<T> entryDescriptor) throws ParseException {
		return resolve(entryDescriptor, entryDescriptor.getDefaultValue());
	}

	/**
	 * Tries to parse the value of the specified configuration entry and returns it. Returns the given default value
	 * if the configuration entry is not set. Throws a RuntimeException if the configuration entry cannot be parsed as
	 * its type.
	 *
	 * @param <T> the type of the configuration entry
	 * @param entryDescriptor the entry descriptor for the configuration entry
	 * @param defaultValue the default value (override the default value from the entry descriptor - note that the
	 * default value must be of the same type as used in the descriptor)
	 * @return the parsed configuration value
	 */
	public <T> T resolveRE(ConfigurationEntryDescriptor<T> entryDescriptor, T defaultValue)
			throws RuntimeException {
		try {
			return resolve(entryDescriptor, defaultValue);
		}
		catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Tries to parse the value of the specified configuration entry and returns it. Returns the given default value
	 * if the configuration entry is not set. Throws a ParseException if the configuration entry cannot be parsed as
	 * its type.
	 *
	 * @param <T> the type of the configuration entry
	 * @param entryDescriptor the entry descriptor for the configuration entry
	 * @param defaultValue the default value (override the default value from the entry descriptor - note that the
	 * default value must be of the same type as used in the descriptor)
	 * @return the parsed configuration value
	 */
	public <T> T resolve(ConfigurationEntryDescriptor<T> entryDescriptor, T defaultValue)
			throws ParseException {
		try {
			Class<T> type = entryDescriptor.getType();
			IValueConstraint<T> constraint = entryDescriptor.getValueConstraint();

			// Array types are read as a list of raw strings and each element is deserialized by
			// the component type, e.g. an Integer[] entry with values "1" and "2" becomes {1, 2}.
			if (type.isArray()) {
				String[] entries = getRawEntryArray(entryDescriptor);

				// When the entry is not set, the default is returned as is, without
				// deserialization or constraint check.
				if (entries == null) {
					Object value = defaultValue;
					mLog.debug("Using default value '" + value + "' for configuration entry '" +
						entryDescriptor.toString() + "'");
					return (T)value;
				}
				else {
					Class<?> componentType = type.getComponentType();
					// Only arrays of reference types are handled here; a primitive component type
					// such as int would not pass the Object[] cast.
					Object[] value = (Object[])Array.newInstance(componentType, entries.length);
					int i = 0;
					for (String entry : entries) {
						// Empty elements deserialize to null and are stored as null array entries.
						Object entryValue = Serialization.deserialize(componentType, entry);
						Array.set(value, i, entryValue);
						i++;
					}
					T result = (T)value;
					mLog.debug("Using value '" + StringUtils.join(entries, ",") + "' for configuration entry '" +
						entryDescriptor.toString() + "'");
					// The constraint receives the whole array, not each element.
					if (constraint != null)
						constraint.checkValue(result, mLog);
					return result;
				}
			}
			else {
				String entry = getRawEntry(entryDescriptor);

				if (entry == null) {
					Object value = defaultValue;
					mLog.debug("Using default value '" + value + "' for configuration entry '" +
							entryDescriptor.toString() + "'");
					return (T)value;
				}
				else {
					// An empty string entry deserializes to null, which is then passed to the
					// constraint, so a not-null constraint rejects an empty setting.
					T result = (T)Serialization.deserialize(entryDescriptor.getType(), entry);
					mLog.debug("Using value '" + result + "' for configuration entry '" +
						entryDescriptor.toString() + "'");
					if (constraint != null)
						constraint.checkValue(result, mLog);
					return result;
				}
			}
		}
		catch (ParseException e) {
			// The entry key is added to the message and the original kept as cause; only
			// ParseException is caught here, other runtime exceptions pass through unchanged.
			String message = "Error parsing configuration entry '" + entryDescriptor.toString() + "'";
			mLog.warn(message + ": " + e.getMessage());
			throw new ParseException(message, e);
		}
	}

	/**
	 * Retrieves the value of the specified configuration item from its original position.
	 *
	 * @param entryDescriptor the entry descriptor for the configuration entry
	 * @return the raw configuration value from the configuration file, or null if the configuration item is not set
	 */
	public String getRawEntry(ConfigurationEntryDescriptor<?> entryDescriptor) {
		// The category is the only section path segment; passing null as default makes an unset
		// entry visible as a null return.
		String result = mContext.getString(
			new String[] { entryDescriptor.getCategory() }, entryDescriptor.getName(), null);
		mLog.trace("Reading value " + (result == null ? "null" : "'" + result + "'") + " for configuration entry '" +
			entryDescriptor.toString() + "'");
		return result;
	}

	/**
	 * Retrieves the value of the specified configuration item from its original position.
	 *
	 * @param entryDescriptor the entry descriptor for the configuration entry
	 * @return the raw configuration value from the configuration file, or null if the configuration item is not set
	 */
	public String[] getRawEntryArray(ConfigurationEntryDescriptor<?> entryDescriptor) {
		// Same lookup as getRawEntry, but for a multi-valued entry.
		String[] result = mContext.getStringArray(
			new String[] { entryDescriptor.getCategory() }, entryDescriptor.getName(), null);
		mLog.trace("Reading value " + (result == null ? "null" : "'" + StringUtils.join(result, ",") + "'") +
			" for configuration entry '" + entryDescriptor.toString() + "'");
		return result;
	}
}
