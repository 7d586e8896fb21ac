/*
 * Writes an ActionLink element. It writes the base link attributes plus the close strategy,
 * toolbar label and input area group, then a Script child element, then the nested items.
 * ActionLinkDeserializer reads each of these back, taking the script through its "Script" child
 * processor.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.ui;

import de.dorrevia.mtext.tonic.dom.ui.ActionLink;
import de.dorrevia.mtext.tonic.dom.ui.ExecutionStrategyConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ActionLinkSerializer extends AbstractLinkSerializer<ActionLink> {

  public static class Factory implements AbstractSerializer.SerializerFactory<ActionLink> {

    @Override
    public ActionLinkSerializer createSerializer() {
      return new ActionLinkSerializer();
    }
  }

  public ActionLinkSerializer() {
    super("ActionLink");
  }

  @Override
  protected void serializeAttributes(ActionLink value, Output output, SerializerContext context)
      throws SerializationException {
    super.serializeAttributes(value, output, context);

    // These attributes are written without a default check, unlike mandatory in the base
    // serializer.
    serializeAttribute("runOnClose", new ExecutionStrategyConverter(), value.getRunOnClose(), output);
    serializeAttribute("showInToolbarAs", value.getShowInToolbarAs(), output);

    serializeAttribute("inputAreaGroupID", value.getInputAreaGroupID(), output);
  }

  @Override
  protected void serializeElements(ActionLink value, Output output, SerializerContext context)
      throws SerializationException {
    super.serializeElements(value, output, context);

    // The script is written as a child element named "Script", which matches the child processor
    // that sets ScriptObject when reading.
    serializeElement("Script", value.getScriptObject(), output, context);

    // The items come after the script, and the iterable helper writes each one; no element name is
    // fixed here.
    serializeChildrenIterable(value.getItems(), output, context);
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }
}
