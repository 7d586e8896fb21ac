/*
 * Serializes a single Action into the ui namespace. The attributes from AbstractActionSerializer
 * come first, then the parameter, the localized title and description, the shortcut, the optional
 * global and toolbar priority values, and the three icon paths. Last comes a Script child element
 * written as CDATA. Each call to the nested Factory returns a new serializer.
 */
package de.dorrevia.mtext.tonic.serialize.impl.module;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionParameterConverter;
import de.dorrevia.mtext.tonic.module.ShortcutConverter;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.annotations.ContentType;

public class ActionSerializer extends AbstractActionSerializer<Action> {

	public static class Factory implements SerializerFactory<Action> {
		@Override
		public ActionSerializer createSerializer() {
			return new ActionSerializer();
		}
	}

	public ActionSerializer() {
		super("Action");
	}

	@Override
	protected void serializeAttributes(Action value, Output output, SerializerContext context)
		throws SerializationException
	{
		super.serializeAttributes(value, output, context);

		serializeAttribute("parameter", new ActionParameterConverter(), value.getParameter(), output);
		// Title and description go through serializeMultiAttribute with LocalizableConverter. The
		// deserializers read that form back by passing the attribute name and the whole input to
		// LocalizableConverter.deconvert.
		serializeMultiAttribute("title", new LocalizableConverter(), value.getTitle(), output);
		serializeMultiAttribute("description", new LocalizableConverter(), value.getDescription(), output);
		serializeAttribute("shortcut", new ShortcutConverter(), value.getShortcut(), output);
		// Global is left out only when it is Boolean.FALSE, so false is its default, the opposite
		// of enabled and visible. Null or true is passed on to serializeAttribute.
		if (value.getGlobal() != Boolean.FALSE)
			serializeAttribute("global", new BooleanConverter(), value.getGlobal(), output);
		// A missing toolbar priority produces no attribute at all instead of going through
		// IntegerConverter.
		if (value.getToolbarPriority() != null)
			serializeAttribute("toolbarPriority", new IntegerConverter(), value.getToolbarPriority(), output);
		// The three icon paths use the overload without a converter and are written as plain
		// strings.
		serializeAttribute("icon", value.getIcon(), output);
		serializeAttribute("disabledIcon", value.getDisabledIcon(), output);
		serializeAttribute("selectedIcon", value.getSelectedIcon(), output);
	}

	@Override
	protected void serializeElements(Action value, Output output, SerializerContext context)
		throws SerializationException
	{
		super.serializeElements(value, output, context);

		// CDATA keeps script text that contains characters such as < or & from being read as XML
		// markup.
		serializeElement("Script", value.getScript(), output, context, ContentType.CDATA);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:ui";
	}
}
