/*
 * Serializes a DialogUI container. The container attributes from UIElementContainerSerializer come
 * first, then the dialog code and the modal, resizable and closable flags, then the dialog's
 * children. Unlike the action serializers, this class does not skip default values for its flags.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.module.DialogCodeConverter;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;

public class DialogUISerializer extends UIElementContainerSerializer<DialogUI> {

	public static class Factory implements SerializerFactory<DialogUI> {
		@Override
		public DialogUISerializer createSerializer() {
			return new DialogUISerializer();
		}
	}

	public DialogUISerializer() {
		super("DialogUI");
	}

	/**
	 * Overwritten to set the object specific attributes.
	 *
	 * @see UIElementContainerSerializer#serializeAttributes(Object, Output, SerializerContext)
	 */
	@Override
	protected void serializeAttributes(DialogUI value, Output output, SerializerContext context)
		throws SerializationException
	{
		super.serializeAttributes(value, output, context);

		serializeAttribute("code", new DialogCodeConverter(), value.getDialogCode(), output);
		// The three flags are written on every call, with no check for a default value.
		serializeAttribute("modal", new BooleanConverter(), value.isModal(), output);
		serializeAttribute("resizable", new BooleanConverter(), value.isResizable(), output);
		serializeAttribute("closable", new BooleanConverter(), value.isClosable(), output);
	}

	/**
	 * Overwritten to serialize the child nodes.
	 *
	 * @see UIElementContainerSerializer#serializeElements(Object, Output, SerializerContext)
	 */
	@Override
	protected void serializeElements(DialogUI value, Output output, SerializerContext context)
		throws SerializationException
	{
		super.serializeElements(value, output, context);

		// serializeChildrenIterable is called with no wrapper name, unlike the
		// serializeIterable("Actions", ...) call in ComplexActionSerializer.
		serializeChildrenIterable(value.getChildren(), output, context);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:ui";
	}

}
