/*
 * Writes a ComplexAction into the ui namespace with the same attribute layout as ActionSerializer.
 * It then writes its nested actions inside an Actions wrapper, followed by a Script element as
 * CDATA. ComplexActionDeserializer reads the same wrapper back and accepts both Action and
 * ComplexAction children, so nested complex actions round-trip through the pair.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.module.ActionParameterConverter;
import de.dorrevia.mtext.tonic.module.ShortcutConverter;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.annotations.ContentType;
import de.dorrevia.mtext.tonic.serialize.impl.module.AbstractActionSerializer;
import de.dorrevia.mtext.tonic.ui.common.ComplexAction;

public class ComplexActionSerializer extends AbstractActionSerializer<ComplexAction> {

	public static class Factory implements SerializerFactory<ComplexAction> {
		@Override
		public ComplexActionSerializer createSerializer() {
			return new ComplexActionSerializer();
		}
	}

	public ComplexActionSerializer() {
		super("ComplexAction");
	}

	@Override
	protected void serializeAttributes(ComplexAction value, Output output, SerializerContext context)
			throws SerializationException
	{
		super.serializeAttributes(value, output, context);

		// This attribute list matches ActionSerializer name for name. Both need to change together
		// so that the attribute names stay the same for either kind of action.
		serializeAttribute("parameter", new ActionParameterConverter(), value.getParameter(), output);
		serializeMultiAttribute("title", new LocalizableConverter(), value.getTitle(), output);
		serializeMultiAttribute("description", new LocalizableConverter(), value.getDescription(), output);
		serializeAttribute("shortcut", new ShortcutConverter(), value.getShortcut(), output);
		// Only Boolean.FALSE suppresses global, and only a null priority suppresses
		// toolbarPriority.
		if (value.getGlobal() != Boolean.FALSE)
			serializeAttribute("global", new BooleanConverter(), value.getGlobal(), output);
		if (value.getToolbarPriority() != null)
			serializeAttribute("toolbarPriority", new IntegerConverter(), value.getToolbarPriority(), output);
		serializeAttribute("icon", value.getIcon(), output);
		serializeAttribute("disabledIcon", value.getDisabledIcon(), output);
		serializeAttribute("selectedIcon", value.getSelectedIcon(), output);
	}

	@Override
	protected void serializeElements(ComplexAction value, Output output, SerializerContext context)
			throws SerializationException
	{
		super.serializeElements(value, output, context);

		// Actions is written before Script, after any child elements the base serializers emit.
		serializeIterable("Actions", value.getActions(), output, context);
		serializeElement("Script", value.getScript(), output, context, ContentType.CDATA);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:ui";
	}
}
