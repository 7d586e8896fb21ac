/*
 * Gives serializable items a fixed object wrapper around their own writeFields output, plus a
 * helper that writes a named array of such items.
 */
package de.dorrevia.moms.configuration.viewmodel.stackcascade.json;

import de.dorrevia.moms.json.JsonWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;

@SuppressWarnings("serial")
public abstract class AbstractJsonSerializable implements JsonSerializable, Serializable {
	
		static final long serialVersionUID = 1L;
	
		/**
		 * Each item is written as a complete object; an empty collection yields an empty array
		 * field.
		 */
		public static void writeArray(final String arrayFieldName, 
				  					  final Collection<? extends JsonSerializable> items, 
				  					  final JsonWriter jsonWriter) throws IOException {
			jsonWriter.startArrayField(arrayFieldName);
			for (final JsonSerializable item : items) {
				item.writeObject(jsonWriter);
			}
			jsonWriter.endArray();		
		}
		
		/**
		 * Final, so subclasses supply only their fields and every object is opened and closed
		 * here.
		 */
		@Override
		public final void writeObject(final JsonWriter jsonWriter) throws IOException {
			jsonWriter.startObject();
			writeFields(jsonWriter);
			jsonWriter.endObject();
		}
}
