/*
 * Writes the attributes shared by the action serializers on top of the base UI element attributes.
 * These are the action code and role, each through its converter, plus the enabled and visible
 * flags, which are written only when they are not the default. Both subclasses in this set call
 * this method before adding their own attributes, so these attributes come first in their output.
 */
package de.dorrevia.mtext.tonic.serialize.impl.module;

import de.dorrevia.mtext.tonic.module.AbstractAction;
import de.dorrevia.mtext.tonic.module.ActionCodeConverter;
import de.dorrevia.mtext.tonic.module.RoleConverter;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.UIElementSerializer;

public abstract class AbstractActionSerializer<T extends AbstractAction> extends UIElementSerializer<T> {

	protected AbstractActionSerializer(String serializedClassName) {
		super(serializedClassName);
	}

	@Override
	protected void serializeAttributes(T value, Output output, SerializerContext context)
		throws SerializationException
	{
		super.serializeAttributes(value, output, context);

		serializeAttribute("code", new ActionCodeConverter(), value.getActionCode(), output);
		serializeAttribute("role", new RoleConverter(), value.getRole(), output);
		// True is the default for enabled and visible, so it is left out. The attribute is written
		// whenever the getter returns anything other than Boolean.TRUE, for example false.
		if (value.getEnabled() != Boolean.TRUE)
			serializeAttribute("enabled", new BooleanConverter(), value.getEnabled(), output);
		if (value.getVisible() != Boolean.TRUE)
			serializeAttribute("visible", new BooleanConverter(), value.getVisible(), output);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:ui";
	}
}
