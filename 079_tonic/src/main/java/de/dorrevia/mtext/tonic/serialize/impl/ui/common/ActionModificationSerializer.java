/*
 * Writes an ActionModification element. The base class writes visibleIf and name. This class adds
 * code and parameter through converters, shortcut and global as plain strings, localized title and
 * description, enabledIf and three icon paths, then the script as a CDATA child element. Each
 * attribute name pairs with a builder setter in ActionModificationDeserializer.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.module.ActionCodeConverter;
import de.dorrevia.mtext.tonic.module.ActionParameterConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.annotations.ContentType;
import de.dorrevia.mtext.tonic.ui.common.ActionModification;

public class ActionModificationSerializer
    extends AbstractUIModificationSerializer<ActionModification> {

  public static class Factory implements AbstractSerializer.SerializerFactory<ActionModification> {
    @Override
    public ActionModificationSerializer createSerializer() {
      return new ActionModificationSerializer();
    }
  }

  public ActionModificationSerializer() {
    super("ActionModification");
  }

  @Override
  protected void serializeAttributes(ActionModification value, Output output, SerializerContext context)
      throws SerializationException {
    super.serializeAttributes(value, output, context);

    // No attribute here is guarded by a default check as in ActionSerializer. Every value goes to
    // serializeAttribute as it is, so that method decides what a null value produces.
    serializeAttribute("code", new ActionCodeConverter(), value.getActionCode(), output);
    serializeAttribute("parameter", new ActionParameterConverter(), value.getParameter(), output);
    serializeAttribute("shortcut", value.getShortcut(), output);
    serializeAttribute("global", value.getGlobal(), output);
    // Title and description go through serializeMultiAttribute. The deserializer mirrors this by
    // passing the base name and the whole input to LocalizableConverter.
    serializeMultiAttribute("title", new LocalizableConverter(), value.getTitle(), output);
    serializeMultiAttribute("description", new LocalizableConverter(), value.getDescription(), output);
    serializeAttribute("enabledIf", value.getEnabledIf(), output);
    serializeAttribute("icon", value.getIcon(), output);
    serializeAttribute("disabledIcon", value.getDisabledIcon(), output);
    serializeAttribute("selectedIcon", value.getSelectedIcon(), output);
  }

  @Override
  protected void serializeElements(ActionModification value, Output output, SerializerContext context)
      throws SerializationException {
    super.serializeElements(value, output, context);

    serializeElement("Script", value.getScript(), output, context, ContentType.CDATA);
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:ui";
  }

}
