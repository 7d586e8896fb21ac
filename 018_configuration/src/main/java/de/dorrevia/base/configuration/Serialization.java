package de.dorrevia.base.configuration;

import org.apache.commons.lang3.StringUtils;

public class Serialization
{
	/**
	 * Converts the specified value to a string representation for storage in the context
	 * @param type the type of the value
	 * @param value the value to be converted to a string; can be null
	 */
	public static String serialize(Class<?> type, Object value) {
		// Null stays null; other values use toString, so the type is not consulted.
		if (value == null)
			return null;
		return String.valueOf(value);
	}

	/**
	 * Converts the given string representation to the corresponding type and value.
	 *
	 * @param type the target type
	 * @param serializedValue the string representation of the value
	 * @return the deserialized value
	 */
	public static <T> Object deserialize(Class<T> type, String serializedValue) throws ParseException {
		try {
			// Null and empty strings both yield null for every type, before any enum or type
			// check.
			if (StringUtils.isEmpty(serializedValue))
				return null;

			if (type.isEnum()) {
				T[] enumConstants = type.getEnumConstants();
				for (T enumConst: enumConstants) {
					// Matching is case-insensitive against toString, and the first matching
					// constant wins.
					if (serializedValue.equalsIgnoreCase(enumConst.toString()))
						return enumConst;
				}

				throw new ParseException("'" + serializedValue + "' is not a valid value for enum " +
					type.getSimpleName() +
					"; valid values are [" + StringUtils.join(enumConstants, ", ") + "]");
			}

			if (type.equals(String.class))
				return serializedValue;
			else if (type.equals(Boolean.class))
				return Boolean.parseBoolean(serializedValue);
			else if (type.equals(Byte.class))
				return Byte.parseByte(serializedValue);
			else if (type.equals(Short.class))
				return Short.parseShort(serializedValue);
			else if (type.equals(Integer.class))
				return Integer.parseInt(serializedValue);
			else if (type.equals(Long.class))
				return Long.parseLong(serializedValue);
			else if (type.equals(Float.class))
				return Float.parseFloat(serializedValue);
			else if (type.equals(Double.class))
				return Double.parseDouble(serializedValue);
			else if (type.equals(Character.class))
			{
				// Exactly one character is required; no trimming is done, so " a" is rejected.
				if (serializedValue.length() != 1)
					throw new ParseException("'" + serializedValue + "' cannot be parsed as a single character");
				return serializedValue.charAt(0);
			}
			else
				throw new ParseException("Deserialization for type " + type.getCanonicalName() + " is not supported");
		}
		catch (ParseException e) {
			throw e;
		}
		catch (Exception e) {
			// NumberFormatException from the parse methods is wrapped, so callers only ever see
			// ParseException.
			throw new ParseException(e);
		}
	}
}
