/*
 * Rebuilds an ActionLink from its element. The attribute hook adds the close strategy, toolbar
 * label, script and input area group to the inherited link props. Registered child processors
 * collect a Script element and nested links and folders, and createDeserializedObject assembles
 * everything through the ActionLink constructor. Attributes and child elements feed the same prop
 * store, so the object can only be built once both have been processed. Each processor receives a
 * child that has already been deserialized into its typed object.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.ui;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.ui.ActionLink;
import de.dorrevia.mtext.tonic.dom.ui.ContentLink;
import de.dorrevia.mtext.tonic.dom.ui.ExecutionStrategy;
import de.dorrevia.mtext.tonic.dom.ui.ExecutionStrategyConverter;
import de.dorrevia.mtext.tonic.dom.ui.GuideFolder;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.List;

public class ActionLinkDeserializer extends AbstractLinkDeserializer<ActionLink> {

  public static class Factory implements AbstractDeserializer.DeserializerFactory<ActionLink> {

    @Override
    public ActionLinkDeserializer createDeserializer() {
      return new ActionLinkDeserializer();
    }
  }

  public ActionLinkDeserializer() {
    super("ActionLink");
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
    super.deserializeAttributes(input, context);

    // runOnClose uses the same ExecutionStrategyConverter that the base class uses for runOnOpen.
    setProp("RunOnClose", new ExecutionStrategyConverter().deconvert(input.getAttributeValue("runOnClose")));
    // showInToolbarAs and inputAreaGroupID are stored as raw strings, with no conversion.
    setProp("ShowInToolbarAs", input.getAttributeValue("showInToolbarAs"));
    // The "script" attribute is stored as a Script under the same ScriptObject key that a "Script"
    // child element sets below.
    setProp("ScriptObject", Script.fromString(input.getAttributeValue("script")));
    setProp("InputAreaGroupID", input.getAttributeValue("inputAreaGroupID"));
  }

  @Override
  protected void initChildElementProcessors() {
    // Keeps the processors registered by the superclass and adds these to them.
    super.initChildElementProcessors();

    registerChildElementProcessor(new ChildElementProcessor<Script>("Script", Script.class) {
      @Override
      public void processDeserializedChild(Script child) throws SerializationException {
        // Both this processor and the "script" attribute write ScriptObject, so whichever is
        // processed later replaces the earlier value.
        ActionLinkDeserializer.this.setProp("ScriptObject", child);
      }
    });

    registerChildElementProcessor(new ChildElementProcessor<ActionLink>("ActionLink", ActionLink.class) {
      @Override
      public void processDeserializedChild(ActionLink child) throws SerializationException {
        // Uses addProp, not setProp, so nested ActionLink, ContentLink and Folder children are
        // collected together under the one Items prop.
        ActionLinkDeserializer.this.addProp("Items", child);
      }
    });

    registerChildElementProcessor(new ChildElementProcessor<ContentLink>("ContentLink", ContentLink.class) {
      @Override
      public void processDeserializedChild(ContentLink child) throws SerializationException {
        ActionLinkDeserializer.this.addProp("Items", child);
      }
    });

    registerChildElementProcessor(new ChildElementProcessor<GuideFolder>("Folder", GuideFolder.class) {
      @Override
      public void processDeserializedChild(GuideFolder child) throws SerializationException {
        ActionLinkDeserializer.this.addProp("Items", child);
      }
    });
  }

  @Override
  protected ActionLink createDeserializedObject() {
    // The raw List cast carries no element type, and Items can mix ActionLink, ContentLink and
    // GuideFolder objects. The arguments are positional and several share a type, so swapping two
    // String or Localizable props still compiles but builds the wrong link.
    return new ActionLink(
        (String) getProp("Id"),
        (Localizable) getProp("Title"),
        (String) getProp("ParentId"),
        (List) getProp("Items"),
        (Localizable) getProp("Hint"),
        (String) getProp("InputAreaGroupID"),
        (Script) getProp("ScriptObject"),
        (Script) getProp("VisibleIfScript"),
        (ExecutionStrategy) getProp("RunOnClose"),
        (ExecutionStrategy) getProp("RunOnOpen"),
        (String) getProp("ShowInToolbarAs"),
        (Boolean) getProp("Mandatory")
    );
  }
}
