/*
 * Rebuilds a Guideline from an element that has position and type attributes and a wrapped list of
 * AttachedId children. The attributes are converted into props first. A child processor then
 * appends each nested AttachedId to a list prop. Finally createDeserializedObject assembles the
 * Guideline from the collected props.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.serialize.impl.model;

import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.AttachedId;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guideline;
import de.dorrevia.mtext.workbench.common.editor.guidelines.GuidelineType;

import java.util.List;

public class GuidelineDeserializer extends AbstractPropDeserializer<Guideline> {

	public static class Factory implements AbstractDeserializer.DeserializerFactory<Guideline> {

		public GuidelineDeserializer createDeserializer() {
			return new GuidelineDeserializer();
		}
	}

	public GuidelineDeserializer() {
		super("Guideline");
	}

	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
		super.deserializeAttributes(input, context);
		setProp("Position", new IntegerConverter().deconvert(input.getAttributeValue("position")));
		// The type attribute goes through GuidelineTypeConverter. Text that matches no
		// GuidelineType constant raises a SerializationException.
		setProp("Type", new GuidelineTypeConverter().deconvert(input.getAttributeValue("type")));
	}

	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();

		// The AttachedIds element only wraps the list. Its inner processor handles each AttachedId
		// element it contains.
		registerChildElementProcessor(new AbstractDeserializer.WrapperChildElementProcessor("AttachedIds") {
			@Override
			protected void initChildElementProcessors() {
				registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<AttachedId>("AttachedId", AttachedId.class) {
					@Override
					public void processDeserializedChild(AttachedId child) throws SerializationException {
						// Children are gathered with addProp under a single key, which
						// createDeserializedObject casts to a List.
						GuidelineDeserializer.this.addProp("AttachedIds", child);
					}
				});
			}
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Guideline createDeserializedObject() {
		// The unchecked cast works because AttachedIds is only ever filled through addProp.
		return new Guideline((List<AttachedId>) getProp("AttachedIds"), (Integer) getProp("Position"), (GuidelineType) getProp("Type"));
	}
}
