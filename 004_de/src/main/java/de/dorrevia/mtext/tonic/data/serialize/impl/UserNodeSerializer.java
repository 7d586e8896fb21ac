/*
 * Writes a UserNode as a "UserNode" element in the tonic DOM namespace, in the shape
 * UserNodeDeserializer reads. The name, value description and changed state go out as attributes.
 * The Value, the Provisioning and the child nodes then follow as elements.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataNodeValueChanged;
import de.dorrevia.mtext.tonic.data.DataNodeValueChangedConverter;
import de.dorrevia.mtext.tonic.data.UserNode;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.annotations.ContentType;

public class UserNodeSerializer extends AbstractSerializer<UserNode> {
	public static class Factory implements SerializerFactory<UserNode> {
		@Override
		public UserNodeSerializer createSerializer() {
			return new UserNodeSerializer();
		}
	}
	
	public UserNodeSerializer() {
		super("UserNode");
	}

	@Override
	protected void serializeAttributes(UserNode value, Output output, SerializerContext context) throws SerializationException {
		super.serializeAttributes(value, output, context);
		serializeAttribute("name", value.getName(), output);
		serializeMultiAttribute("valueDescription", new LocalizableConverter(), value.getValueDescription(), output);

		// NOT_CHANGED is left out, so a node written without valueChanged had not been changed.
		if (value.getValueChangedState() != DataNodeValueChanged.NOT_CHANGED) {
			serializeAttribute("valueChanged", new DataNodeValueChangedConverter(), value.getValueChangedState(), output);
		}
	}
	
	@Override
	protected void serializeElements(UserNode value, Output output, SerializerContext context) throws SerializationException {
		super.serializeElements(value, output, context);
		// The raw value goes out only as a CDATA Value element, never as the value attribute that
		// the deserializer also accepts.
		serializeElement("Value", new DataNodeValueConverter(), value.getRawValue(), output, context, ContentType.CDATA);
		serializeElement("Provisioning", value.getProvisioning(), output, context);
		// Raw children come last, after the Value and Provisioning elements.
		serializeChildrenIterable(value.getRawChildren(), output, context);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
