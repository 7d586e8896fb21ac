/*
 * Base deserializer for static data rows. It extends the inherited child processors with a
 * "Labels" wrapper element and appends each "String" child inside it to the "Labels" property,
 * which subclasses later read as a List<String> when building the row.
 */
package de.dorrevia.mtext.tonic.charts.serialize.impl;

import de.dorrevia.mtext.tonic.charts.AbstractStaticDataRow;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public abstract class AbstractStaticDataRowDeserializer<T extends AbstractStaticDataRow<?>> extends AbstractDataRowDeserializer<T> {

	protected AbstractStaticDataRowDeserializer(String serializedClassName) {
		super(serializedClassName);
	}

	@Override
	protected void initChildElementProcessors() {
		// Calling super first keeps the processors registered by the parent class before the
		// Labels wrapper is added.
		super.initChildElementProcessors();

		registerChildElementProcessor(new WrapperChildElementProcessor("Labels") {

			@Override
			protected void initChildElementProcessors() {
				registerChildElementProcessor(new ChildElementProcessor<String>("String", String.class) {

					@Override
					public void processDeserializedChild(String child) throws SerializationException {
						// addProp appends rather than replaces, so the labels keep the order of
						// the String elements in the input.
						addProp("Labels", child);
					}
				});

			}
		});
	}

}
