/*
 * Base for action deserializers: after the inherited UI element attributes are read, it converts
 * the code, role, enabled and visible attributes to typed values and stores them as props.
 * Subclasses such as ActionDeserializer add their own attributes and build the action from these
 * props, so the prop keys here must match the keys they read.
 */
package de.dorrevia.mtext.tonic.serialize.impl.module;

import de.dorrevia.mtext.tonic.module.AbstractAction;
import de.dorrevia.mtext.tonic.module.ActionCodeConverter;
import de.dorrevia.mtext.tonic.module.RoleConverter;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.UIElementDeserializer;

public abstract class AbstractActionDeserializer<T extends AbstractAction<?>>
    extends UIElementDeserializer<T> {
  protected AbstractActionDeserializer(String serializedClassName) {
    super(serializedClassName);
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context)
      throws SerializationException {
    super.deserializeAttributes(input, context);

    setProp("ActionCode", new ActionCodeConverter().deconvert(input.getAttributeValue("code")));
    setProp("Role", new RoleConverter().deconvert(input.getAttributeValue("role")));
    setProp("Enabled", new BooleanConverter().deconvert(input.getAttributeValue("enabled")));
    setProp("Visible", new BooleanConverter().deconvert(input.getAttributeValue("visible")));
  }
}
