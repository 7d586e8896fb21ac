/*
 * Writes the attributes shared by all actions: the inherited UI element attributes, then code and
 * role through their converters, and enabled and visible only when they differ from the default.
 * Everything goes into the same UI namespace the modification serializers use, and
 * AbstractActionDeserializer reads the same attribute names back.
 */
package de.dorrevia.mtext.tonic.serialize.impl.module;

import de.dorrevia.mtext.tonic.module.AbstractAction;
import de.dorrevia.mtext.tonic.module.ActionCodeConverter;
import de.dorrevia.mtext.tonic.module.RoleConverter;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.UIElementSerializer;

public abstract class AbstractActionSerializer<T extends AbstractAction>
    extends UIElementSerializer<T> {
  protected AbstractActionSerializer(String serializedClassName) {
    super(serializedClassName);
  }

  @Override
  protected void serializeAttributes(T value, Output output, SerializerContext context)
      throws SerializationException {
    super.serializeAttributes(value, output, context);

    serializeAttribute("code", new ActionCodeConverter(), value.getActionCode(), output);
    serializeAttribute("role", new RoleConverter(), value.getRole(), output);

    // Enabled is left out when it is Boolean.TRUE, so only FALSE or null produce an attribute. For
    // example, a disabled action writes enabled through the converter, while an enabled one writes
    // nothing; visible below follows the same rule.
    if (value.getEnabled() != Boolean.TRUE) {
      serializeAttribute("enabled", (Converter) new BooleanConverter(), value.getEnabled(), output);
    }

    if (value.getVisible() != Boolean.TRUE) {
      serializeAttribute("visible", (Converter) new BooleanConverter(), value.getVisible(), output);
    }
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:ui";
  }
}
