/*
 * Rebuilds a DynamicDataRow from a serialized element tree. initChildElementProcessors registers
 * one handler per recognised child element name, and each handler stores its decoded child under a
 * property key. createDeserializedObject then reads those keys to call the DynamicDataRow
 * constructor. The accepted child names mirror what DynamicDataRowSerializer writes, so the two
 * classes must be changed together.
 */
package de.dorrevia.mtext.tonic.charts.serialize.impl;

import de.dorrevia.mtext.tonic.charts.DynamicDataRow;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.AlternateValueFormat;
import de.dorrevia.mtext.tonic.data.format.BooleanValueFormat;
import de.dorrevia.mtext.tonic.data.format.DateValueFormat;
import de.dorrevia.mtext.tonic.data.format.NumberValueFormat;
import de.dorrevia.mtext.tonic.data.format.TextValueFormat;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DynamicDataRowDeserializer extends AbstractDataRowDeserializer<DynamicDataRow> {
	/**
	 * Hands out a new deserializer on each call rather than a shared instance.
	 */
	public static class Factory implements AbstractDeserializer.DeserializerFactory<DynamicDataRow> {
		public DynamicDataRowDeserializer createDeserializer() {
			return new DynamicDataRowDeserializer();
		}
	}
	
	public DynamicDataRowDeserializer() {
		super("DynamicDataRow");
	}
	
	protected void initChildElementProcessors() {
		// Keeps the superclass processors registered alongside the ones added below; without this
		// call, the child elements the base class reads would no longer be recognised.
		super.initChildElementProcessors();
		// Matches the element the serializer writes as Expression and keeps its Script under the
		// ExpressionScript key that createDeserializedObject reads.
		registerChildElementProcessor(new ChildElementProcessor<Script>("Expression", Script.class) {
			public void processDeserializedChild(Script child) throws SerializationException {
				setProp("ExpressionScript", child);				
			}
		});
		// The five format handlers, one per concrete format class, all write the same Format key.
		// They are needed because the serializer writes the format without a fixed element name.
		registerChildElementProcessor(new ChildElementProcessor<NumberValueFormat>("NumberValueFormat", NumberValueFormat.class) {
			public void processDeserializedChild(NumberValueFormat child) throws SerializationException {
				setProp("Format", child);				
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<TextValueFormat>("TextValueFormat", TextValueFormat.class) {
			public void processDeserializedChild(TextValueFormat child) throws SerializationException {
				setProp("Format", child);				
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<DateValueFormat>("DateValueFormat", DateValueFormat.class) {
			public void processDeserializedChild(DateValueFormat child) throws SerializationException {
				setProp("Format", child);				
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<AlternateValueFormat>("AlternateValueFormat", AlternateValueFormat.class) {
			public void processDeserializedChild(AlternateValueFormat child) throws SerializationException {
				setProp("Format", child);				
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<BooleanValueFormat>("BooleanValueFormat", BooleanValueFormat.class) {
			public void processDeserializedChild(BooleanValueFormat child) throws SerializationException {
				setProp("Format", child);				
			}
		});
	}
	
	protected DynamicDataRow createDeserializedObject() {
		// Name is not set in this class; it is read from the property store shared with the
		// superclass processors.
		return new DynamicDataRow((Localizable) getProp("Name"), (Script) getProp("ExpressionScript"),
			(AbstractValueFormat) getProp("Format"));
		
	}
}
