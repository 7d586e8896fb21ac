/*
 * Shared writing step for UI modifications: after the inherited attributes, it writes visibleIf
 * and name as plain strings, the names AbstractUIModificationDeserializer reads back. Subclasses
 * are placed in the UI namespace unless they override getNamespace.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.AbstractUIModification;

public abstract class AbstractUIModificationSerializer<T extends AbstractUIModification>
    extends AbstractSerializer<T> {

  protected AbstractUIModificationSerializer(String serializedClassName) {
    super(serializedClassName);
  }

  @Override
  protected void serializeAttributes(T value, Output output, SerializerContext context)
      throws SerializationException {
    super.serializeAttributes(value, output, context);

    serializeAttribute("visibleIf", value.getVisibleIf(), output);
    serializeAttribute("name", value.getName(), output);
  }

  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:ui";
  }
}
