/*
 * Rebuilds a ContentLink from its element. The attribute hook adds the target id, the
 * show-referenced-only flag and the input area group to the inherited link props. Child processors
 * gather nested links and folders into Items. An adopted processor receives a Script whose parts
 * were written straight into this element and stores it as DataNodeScript. That Script is read
 * with the same override rules the serializer used to write it, and createDeserializedObject then
 * builds the ContentLink from all collected props.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.ui;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.ui.ActionLink;
import de.dorrevia.mtext.tonic.dom.ui.ContentLink;
import de.dorrevia.mtext.tonic.dom.ui.ExecutionStrategy;
import de.dorrevia.mtext.tonic.dom.ui.GuideFolder;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRules;

import java.util.List;

public class ContentLinkDeserializer extends AbstractLinkDeserializer<ContentLink> {

  public static class Factory implements AbstractDeserializer.DeserializerFactory<ContentLink> {

    @Override
    public ContentLinkDeserializer createDeserializer() {
      return new ContentLinkDeserializer();
    }
  }

  public ContentLinkDeserializer() {
    super("ContentLink");
  }

  /**
   * Returns the serializer's own constant, so reading and writing share one set of override rules;
   * changing ContentLinkSerializer.OVERRIDE_RULES changes reading as well.
   */
  protected OverrideRules getOverrideRules() {
    return ContentLinkSerializer.OVERRIDE_RULES;
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
    super.deserializeAttributes(input, context);

    setProp("TargetId", input.getAttributeValue("targetId"));
    // showReferencedOnly is only written when true, so a missing attribute belongs to a false
    // flag.
    setProp("ShowReferencedOnly", new BooleanConverter().deconvert(input.getAttributeValue("showReferencedOnly")));
    setProp("InputAreaGroupID", input.getAttributeValue("inputAreaGroupID"));
  }

  @Override
  protected void initChildElementProcessors() {
    // The superclass processors stay registered, and these are added to them.
    super.initChildElementProcessors();

    registerChildElementProcessor(new ChildElementProcessor<ActionLink>("ActionLink", ActionLink.class) {
      @Override
      public void processDeserializedChild(ActionLink child) throws SerializationException {
        // Nested ActionLink, ContentLink and Folder children all collect under the single Items
        // prop.
        ContentLinkDeserializer.this.addProp("Items", child);
      }
    });

    registerChildElementProcessor(new ChildElementProcessor<ContentLink>("ContentLink", ContentLink.class) {
      @Override
      public void processDeserializedChild(ContentLink child) throws SerializationException {
        ContentLinkDeserializer.this.addProp("Items", child);
      }
    });

    registerChildElementProcessor(new ChildElementProcessor<GuideFolder>("Folder", GuideFolder.class) {
      @Override
      public void processDeserializedChild(GuideFolder child) throws SerializationException {
        ContentLinkDeserializer.this.addProp("Items", child);
      }
    });

    // Handles a Script that was adopted into the ContentLink's own element rather than nested as a
    // child. It is the reading side of the serializeAdopted calls in ContentLinkSerializer.
    registerAdoptedProcessor(new AdoptedProcessor<Script>(Script.class) {
      @Override
      public void processDeserializedAdopted(Script adopted) throws SerializationException {
        ContentLinkDeserializer.this.setProp("DataNodeScript", adopted);
      }
    });
  }

  @Override
  protected ContentLink createDeserializedObject() {
    // The arguments are positional, and their order differs from the ActionLink constructor, with
    // DataNodeScript fourth and ShowReferencedOnly last. Copying an argument list between the two
    // link types would compile but assign the props wrongly.
    return new ContentLink(
        (String) getProp("Id"),
        (String) getProp("TargetId"),
        (String) getProp("InputAreaGroupID"),
        (Script) getProp("DataNodeScript"),
        (Localizable) getProp("Title"),
        (String) getProp("ParentId"),
        (List) getProp("Items"),
        (Localizable) getProp("Hint"),
        (Script) getProp("VisibleIfScript"),
        (ExecutionStrategy) getProp("RunOnOpen"),
        (Boolean) getProp("Mandatory"),
        (Boolean) getProp("ShowReferencedOnly")
    );
  }
}
