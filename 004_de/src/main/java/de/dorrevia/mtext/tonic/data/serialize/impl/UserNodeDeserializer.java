/*
 * Rebuilds a UserNode from a "UserNode" element through the UserNode.Builder held in mBuilder.
 * Attributes fill the name, value description, raw value and change state. Child element
 * processors then add the value, the provisioning and any nested nodes. The builder is created
 * from the parent object, and any non-null parent is accepted.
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
	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
		super.deserializeAttributes(input, context);
		mBuilder.setName(input.getAttributeValue("name"));
		// The description is read with LocalizableConverter under the "valueDescription" key,
		// which reverses the multi-attribute that the serializer writes.
		mBuilder.setValueDescription(new LocalizableConverter().deconvert("valueDescription", input));
		// A raw value may come from a "value" attribute, though the serializer writes it as a
		// Value element instead. If both appear, the Value processor below sets the raw value
		// again, so whichever is handled last wins.
		mBuilder.setRawValue(new DataNodeValueConverter().deconvert(input.getAttributeValue("value")));
		mBuilder.setValueChangedState(new DataNodeValueChangedConverter().deconvert(input.getAttributeValue("valueChanged")));
	}
	
	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();
		// The Value child is read through DataNodeValueConverter, the same converter the
		// serializer uses for its CDATA content, and it replaces the builder's raw value.
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Object>("Value", Object.class) {
			@Override
			public void processDeserializedChild(Object child) throws SerializationException {
				mBuilder.setRawValue(child);
			}
			
			@Override
			public Deserializer<Object> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new DataNodeValueConverter());
			}
		});
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<DataProvisioning>("Provisioning", DataProvisioning.class) {
			@Override
			public void processDeserializedChild(DataProvisioning child) throws SerializationException {
				mBuilder.setProvisioning(child);
			}
		});
		// Nested DataNode, DataNodeRef and UserNode children are registered with the base
		// processor and no override, so the base class decides what happens to them.
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<>("DataNode", DataNode.class));
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<>("DataNodeRef", DataNodeRef.class));
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<>("UserNode", UserNode.class));
	}

	@Override
	protected UserNode.Builder createBuilder(Object parent) {
		return UserNode.builder(parent);
	}
	
	@Override
	protected Class<?> getParentObjectClass() {
		return Object.class;
	}

	@Override
	protected boolean checkParentObject(Object parent) {
		// Any non-null parent passes. instanceof is false for null, so checkParentObject(null)
		// returns false and a null parent is rejected.
		return parent instanceof Object;
	}
	
}
