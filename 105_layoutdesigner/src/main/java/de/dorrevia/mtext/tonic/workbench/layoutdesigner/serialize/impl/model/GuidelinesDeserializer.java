/*
 * Reads a Guidelines element that holds a wrapped list of Guideline children and a BackgroundImage
 * string. One child processor appends each Guideline to a list prop, and another stores the image
 * text in a single prop. createDeserializedObject then builds the Guidelines object from both
 * props.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.serialize.impl.model;

import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guideline;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guidelines;

import java.util.List;

public class GuidelinesDeserializer extends AbstractPropDeserializer<Guidelines> {

	public static class Factory implements AbstractDeserializer.DeserializerFactory<Guidelines> {

		public GuidelinesDeserializer createDeserializer() {
			return new GuidelinesDeserializer();
		}
	}

	public GuidelinesDeserializer() {
		super("Guidelines");
	}

	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();

		// This wrapper has the same name, Guidelines, as the outer element. It is registered as a
		// child processor, so only the nested element is treated as the list wrapper.
		registerChildElementProcessor(new AbstractDeserializer.WrapperChildElementProcessor("Guidelines") {
			@Override
			protected void initChildElementProcessors() {
				registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Guideline>("Guideline", Guideline.class) {
					@Override
					public void processDeserializedChild(Guideline child) throws SerializationException {
						GuidelinesDeserializer.this.addProp("Guidelines", child);
					}
				});
			}
		});

		// BackgroundImage is a direct child and is not wrapped. It is stored with setProp, not
		// addProp, unlike the Guideline entries.
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<String>("BackgroundImage", String.class) {
			@Override
			public void processDeserializedChild(String child) throws SerializationException {
				GuidelinesDeserializer.this.setProp("BackgroundImage", child);
			}
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Guidelines createDeserializedObject() {
		// The unchecked cast relies on Guidelines being filled only by addProp.
		return new Guidelines((List<Guideline>) getProp("Guidelines"), (String) getProp("BackgroundImage"));
	}
}
