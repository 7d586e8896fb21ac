package de.dorrevia.mtext.client;

import de.dorrevia.mtext.api.Configuration;

/**
 * Various utility methods for extracting information from a {@link Configuration}. These methods are shared by all
 * client libraries.
 * 
 */
public class ConfigurationUtils
{
	/**
	 * Returns the Boolean value associated to the specified key in a configuration.
	 * @param configuration configuration 
	 * @param key key for retrieving the Boolean value 
	 * @return Boolean value or null, if there is no Boolean value associated to the key
	 */
	public static Boolean getBooleanValueObject(Configuration configuration, Object key)
	{
		if (configuration == null)
			return null;
		
		Object result = configuration.get(key);

		// Only Boolean and String values are accepted; any other type, such as an Integer, gives
		// null. A String goes through Boolean.valueOf, so only "true" (in any case) is true, and
		// "yes" or "1" give false rather than null.
		if (result instanceof Boolean)
			return (Boolean) result;
		else if (result instanceof String)
			return Boolean.valueOf((String) result);

		return null;
	}
	
	/**
	 * Returns the Boolean value associated to the specified key in a configuration.
	 * @param configuration configuration
	 * @param key key for retrieving the Boolean value
	 * @param defaultValue default return value
	 * @return Boolean value or defaultValue, if there is no Boolean value associated to the key
	 */
	public static boolean getBooleanValue(Configuration configuration, Object key, boolean defaultValue)
	{
		Boolean result = getBooleanValueObject(configuration, key);
		
		// A null here covers a null configuration, a missing key and a value of another type. All
		// of these fall back to defaultValue.
		if (result == null)
			return defaultValue;
		else
			return result.booleanValue();
	}

	/**
	 * Returns the integer value associated to the specified key in a configuration.
	 * @param configuration configuration
	 * @param key key
	 * @param defaultValue default return value
	 * @return integer value associated to the key or defaultValue, if there is no value available
	 */
	public static Integer getIntegerValue(Configuration configuration, Object key, Integer defaultValue)
	{
		if (configuration == null)
			return defaultValue;
		Object result = configuration.get(key);

		if (result instanceof Integer)
			return (Integer) result;
		else if (result instanceof String)
		{
			// A numeric string outside the int range, or text such as "12a", is dropped silently
			// and defaultValue is returned.
			try
			{
				return Integer.valueOf((String) result);
			}
			catch (NumberFormatException ex)
			{
			}
		}
		
		return defaultValue;
	}

	/**
	 * Returns the string value associated to the specified key in a configuration.
	 * @param configuration configuration
	 * @param key key
	 * @param defaultValue default return value
	 * @return string value associated to the key or defaultValue, if there is no value available
	 */
	public static String getStringValue(Configuration configuration, Object key, String defaultValue)
	{
		if (configuration == null)
			return defaultValue;
		Object result = configuration.get(key);

		if (result instanceof String)
			return (String) result;
		// Any other non-null value is turned into text with toString, so defaultValue is returned
		// only when there is no value.
		if (result != null)
			return result.toString();

		return defaultValue;
	}
	
	public static String[] getStringArrayValue(Configuration configuration, Object key, String[] defaultValue)
	{
		if (configuration == null)
			return defaultValue;
		
		Object result = configuration.get(key);
		
		// A single String is split on commas with no trimming, so "a, b" gives "a" and " b".
		if (result instanceof String[])
			return (String[]) result;
		else if (result instanceof String)
			return ((String) result).split(",");
		
		return defaultValue;
	}
	
	public static Object[] getArrayValue(Configuration configuration, Object key, Object[] defaultValue)
	{
		if (configuration == null)
			return defaultValue;
		
		Object result = configuration.get(key);
		
		// A String[] is also an Object[], so it is returned here unchanged. A single String is
		// split on commas, as in getStringArrayValue.
		if (result instanceof Object[])
			return (Object[]) result;
		else if (result instanceof String) // If all encapsulated objects are strings, a single string is enough
			return ((String) result).split(",");

		
		return defaultValue;		
	}
}
