/*
 * Writes an Action element. The base classes write the UI element attributes plus code, role,
 * enabled and visible. This class adds parameter, localized title and description, shortcut,
 * global, toolbar priority and icon paths as attributes, and the script as a CDATA child element.
 * The attribute and element names match those ActionDeserializer reads.
 */
package de.dorrevia.mtext.tonic.serialize.impl.module;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionParameterConverter;
import de.dorrevia.mtext.tonic.module.ShortcutConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.annotations.ContentType;

public class ActionSerializer
    extends AbstractActionSerializer<Action> {

  public static class Factory implements AbstractSerializer.SerializerFactory<Action> {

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
      throws SerializationException {
    super.serializeAttributes(value, output, context);

    serializeAttribute("parameter", new ActionParameterConverter(), value.getParameter(), output);
    serializeMultiAttribute("title", new LocalizableConverter(), value.getTitle(), output);
    serializeMultiAttribute("description", new LocalizableConverter(), value.getDescription(), output);
    serializeAttribute("shortcut", new ShortcutConverter(), value.getShortcut(), output);
    // Global defaults to false here: it is written only when it is not Boolean.FALSE, so TRUE or
    // null produce the attribute and FALSE is left out.
    if (value.getGlobal() != Boolean.FALSE) {
      serializeAttribute("global", (Converter) new BooleanConverter(), value.getGlobal(), output);
    }
    // A null priority is skipped entirely rather than passed to the converter.
    if (value.getToolbarPriority() != null) {
      serializeAttribute("toolbarPriority", (Converter) new IntegerConverter(), value.getToolbarPriority(), output);
    }
    // Icon paths are plain strings and use the serializeAttribute overload that takes no
    // converter.
    serializeAttribute("icon", value.getIcon(), output);
    serializeAttribute("disabledIcon", value.getDisabledIcon(), output);
    serializeAttribute("selectedIcon", value.getSelectedIcon(), output);
  }

  @Override
  protected void serializeElements(Action value, Output output, SerializerContext context)
      throws SerializationException {
    super.serializeElements(value, output, context);

    serializeElement("Script", value.getScript(), output, context, ContentType.CDATA);
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:ui";
  }
}
