/*
 * Reads a Numbering element into a Numbering.Builder created for a ContainerElement parent. On top
 * of the inherited child processors, it adds one for "Style" that stores a NumberingStyle on the
 * builder. It mirrors NumberingSerializer, which writes the same element and child names.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class NumberingDeserializer extends
		ContentElementDeserializer<Numbering, Numbering.Builder> {

	public static class Factory implements AbstractDeserializer.DeserializerFactory<Numbering> {
		@Override
		public NumberingDeserializer createDeserializer() {
			return new NumberingDeserializer();
		}
	}

	public NumberingDeserializer() {
		super("Numbering");
	}

	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();

		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<NumberingStyle>(
				"Style", NumberingStyle.class) {
			@Override
			public void processDeserializedChild(NumberingStyle child)
					throws SerializationException {
				mBuilder.setStyle(child);
			}
		});
	}

	@Override
	protected Numbering.Builder createBuilder(Object parent) {
		// The cast fails with ClassCastException for any parent that is not a ContainerElement,
		// which is why the class and the instanceof check below name the same type.
		return Numbering.builder((ContainerElement) parent);
	}

	@Override
	protected Class<?> getParentObjectClass() {
		return ContainerElement.class;
	}

	@Override
	protected boolean checkParentObject(Object parent) {
		return parent instanceof ContainerElement;
	}

}
