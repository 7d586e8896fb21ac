/*
 * Writes a StringDataRow in the charts namespace. The superclass content comes first, then a
 * Format element holding the text format, then the row's strings as child elements.
 * StringDataRowDeserializer reads these back through its Format and String handlers.
 */
package de.dorrevia.mtext.tonic.charts.serialize.impl;

import de.dorrevia.mtext.tonic.charts.StringDataRow;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class StringDataRowSerializer extends AbstractStaticDataRowSerializer<StringDataRow> {
	public static class Factory implements AbstractSerializer.SerializerFactory<StringDataRow> {
		public StringDataRowSerializer createSerializer() {
			return new StringDataRowSerializer();
		}
	}
	
	public StringDataRowSerializer() {
		super("StringDataRow");
	}

	protected void serializeElements(StringDataRow value, Output output, SerializerContext context)
			throws SerializationException {
		super.serializeElements(value, output, context);
		serializeElement("Format", value.getFormat(), output, context);
		// The strings are written as sibling child elements after Format, with no enclosing list
		// element.
		serializeChildrenIterable(value.getStrings(), output, context);
	}
	
	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:charts";
	}
}
