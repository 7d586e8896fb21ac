/*
 * Provides one shared Jackson ObjectMapper and thin wrappers that write any object to a JSON
 * string and read a string back into a given class.
 */
package de.dorrevia.mtext.contenthubsupport;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class JsonUtils 
{
	private JsonUtils() 
	{
		// utility constructor
	}
	
	/**
	 * Objects with no serializable properties are written without failing, unknown JSON fields are
	 * skipped on read, and null or empty values are left out of written JSON.
	 */
	public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
			.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
			.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);

	public static String writeJson(Object value) throws JsonProcessingException 
	{
		return OBJECT_MAPPER.writeValueAsString(value);
	}
	
	public static <T> T readJson(String json, Class<T> clazz) throws JsonProcessingException 
	{
		return OBJECT_MAPPER.readValue(json, clazz);
	}
}
