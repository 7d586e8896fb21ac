/*
 * Rebuilds a UserNode through its builder. Attributes set the name, the localized value
 * description, the raw value and the change state. Child elements supply the value, the
 * provisioning and nested nodes. The base builder deserializer keeps the builder in mBuilder,
 * which createBuilder creates from the parent object, and every hook here writes into that one
 * builder. Each Factory call returns a new deserializer, so the builder state for one element is
 * not shared with another.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.data.DataNodeValueChangedConverter;
import de.dorrevia.mtext.tonic.data.UserNode;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioning;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class UserNodeDeserializer extends AbstractBuilderDeserializer<UserNode, UserNode.Builder> {

	public static class Factory implements AbstractDeserializer.DeserializerFactory<UserNode> {

		@Override
		public UserNodeDeserializer createDeserializer() {
			return new UserNodeDeserializer();
		}

	}

	public UserNodeDeserializer() {
		super("UserNode");
	}

	@Override
	protected UserNode.Builder createBuilder(Object parent) {
		return UserNode.builder(parent);
	}

	@Override
	protected Class<?> getParentObjectClass() {
		return Object.class;
	}

	/**
	 * parent instanceof Object is true for every non-null parent and false only for null. Together
	 * with getParentObjectClass returning Object.class, this means a parent of any type is
	 * accepted.
	 */
	@Override
	protected boolean checkParentObject(Object parent) {
		return parent instanceof Object;
	}

	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
		super.deserializeAttributes(input, context);
		mBuilder.setName(input.getAttributeValue("name"));
		// Unlike the other attributes, this converter gets the attribute name and the whole input,
		// matching the serializeMultiAttribute call in UserNodeSerializer.
		mBuilder.setValueDescription(new LocalizableConverter().deconvert("valueDescription", input));
		// The value can arrive either as a value attribute or as a Value child element, and both
		// paths call setRawValue. UserNodeSerializer writes only the Value element form.
		mBuilder.setRawValue(new DataNodeValueConverter().deconvert(input.getAttributeValue("value")));
		mBuilder.setValueChangedState(new DataNodeValueChangedConverter().deconvert(input.getAttributeValue("valueChanged")));
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();

		// The Value child is read through a ConverterDeserializer wrapped around
		// DataNodeValueConverter, the same converter the serializer uses to write it, rather than
		// through a deserializer looked up by class.
		registerChildElementProcessor(new ChildElementProcessor<Object>("Value", Object.class) {
			@Override
			public Deserializer<Object> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer(new DataNodeValueConverter());
			}

			@Override
			public void processDeserializedChild(Object child) throws SerializationException {
				mBuilder.setRawValue(child);
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<DataProvisioning>("Provisioning", DataProvisioning.class) {

			@Override
			public void processDeserializedChild(DataProvisioning child) throws SerializationException {
				mBuilder.setProvisioning(child);
			}

		});

		// Nested DataNode, DataNodeRef and UserNode children are registered without a
		// processDeserializedChild override, so what happens to each of them is left to the base
		// ChildElementProcessor. These registrations use the raw ChildElementProcessor type, which
		// is why rawtypes warnings are suppressed on this method.
		registerChildElementProcessor(new ChildElementProcessor("DataNode", DataNode.class));
		registerChildElementProcessor(new ChildElementProcessor("DataNodeRef", DataNodeRef.class));
		registerChildElementProcessor(new ChildElementProcessor("UserNode", UserNode.class));
	}

}
