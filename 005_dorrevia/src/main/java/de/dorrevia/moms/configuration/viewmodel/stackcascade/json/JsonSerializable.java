package de.dorrevia.moms.configuration.viewmodel.stackcascade.json;

import de.dorrevia.moms.json.JsonWriter;

import java.io.IOException;

/**
 * writeObject adds the braces and writeFields the content, so a subclass can add its fields to the
 * parent's inside one object.
 */
public interface JsonSerializable {

	/**
	 * Das aktuelle Item in einem JSON-Objekt serialisieren
	 * 
	 * @param jsonWriter
	 * @throws IOException
	 */
	void writeObject(final JsonWriter jsonWriter) throws IOException;
	
	/**
	 * Die Felder des aktuellen Items serialisieren
	 * 
	 * @param jsonWriter
	 * @throws IOException
	 */
	void writeFields(final JsonWriter jsonWriter) throws IOException;
	
}
