/*
 * Rebuilds a ContentLink by gathering attributes, child elements and an adopted script into named
 * properties, which createDeserializedObject then hands to the ContentLink constructor. The
 * attributes are read in deserializeAttributes. Nested ActionLink, ContentLink and Folder elements
 * go into one Items property. A Script matched through the override rules shared with
 * ContentLinkSerializer becomes the DataNodeScript property. A ContentLink nested inside another
 * is handled by its own ContentLink processor, so link trees are rebuilt level by level.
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

public class ContentLinkDeserializer extends AbstractLinkDeserializer<ContentLink>
{
  /**
   * Lets the deserializer registry create a fresh ContentLinkDeserializer for each use, because
   * each instance keeps per-element properties.
   */
  public static class Factory implements AbstractDeserializer.DeserializerFactory<ContentLink>
  {
    @Override
    public ContentLinkDeserializer createDeserializer()
    {
      return new ContentLinkDeserializer();
    }
  }

  public ContentLinkDeserializer()
  {
    super("ContentLink");
  }

  @Override
  protected OverrideRules getOverrideRules()
  {
    // Returns the same rule instance that ContentLinkSerializer writes with, so a change to the
    // Script mapping there changes reading here too.
    return ContentLinkSerializer.OVERRIDE_RULES;
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context)
      throws SerializationException
  {
    // Id, Title, ParentId, Hint, VisibleIfScript, Mandatory and RunOnOpen are used in
    // createDeserializedObject but are not set in this class, so they depend on the superclass
    // chain called first.
    super.deserializeAttributes(input, context);
    setProp("TargetId", input.getAttributeValue("targetId"));
    // ContentLinkSerializer writes showReferencedOnly only when it is true, so for a false flag
    // the converter here gets an absent attribute value.
    setProp("ShowReferencedOnly",
        new BooleanConverter().deconvert(input.getAttributeValue("showReferencedOnly")));
    setProp("InputAreaGroupID", input.getAttributeValue("inputAreaGroupID"));
  }

  @Override
  protected void initChildElementProcessors()
  {
    super.initChildElementProcessors();
    // ActionLink, ContentLink and Folder children all go into the same Items property, so links
    // and folders end up in one list, which the serializer writes back with a single
    // serializeChildrenIterable call.
    registerChildElementProcessor(new ChildElementProcessor<ActionLink>(
        "ActionLink", ActionLink.class)
    {
      @Override
      public void processDeserializedChild(ActionLink child) throws SerializationException
      {
        addProp("Items", child);
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<ContentLink>(
        "ContentLink", ContentLink.class)
    {
      @Override
      public void processDeserializedChild(ContentLink child) throws SerializationException
      {
        addProp("Items", child);
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<GuideFolder>(
        "Folder", GuideFolder.class)
    {
      @Override
      public void processDeserializedChild(GuideFolder child) throws SerializationException
      {
        addProp("Items", child);
      }
    });
    // The data-node Script comes in as an adopted object rather than as a named child element;
    // setProp stores it, so a second adopted Script would replace the first.
    registerAdoptedProcessor(new AdoptedProcessor<Script>(Script.class)
    {
      @Override
      public void processDeserializedAdopted(Script adopted) throws SerializationException
      {
        setProp("DataNodeScript", adopted);
      }
    });
  }

  @Override
  protected ContentLink createDeserializedObject()
  {
    // Each collected property is cast to its constructor parameter type, and Items uses a raw List
    // cast. A property stored with the wrong type fails here with a ClassCastException.
    return new ContentLink(
        (String) getProp("Id"), (String) getProp("TargetId"),
        (String) getProp("InputAreaGroupID"),
        (Script) getProp("DataNodeScript"),
        (Localizable) getProp("Title"), (String) getProp("ParentId"),
        (List) getProp("Items"), (Localizable) getProp("Hint"),
        (Script) getProp("VisibleIfScript"), (ExecutionStrategy) getProp("RunOnOpen"),
        (Boolean) getProp("Mandatory"), (Boolean) getProp("ShowReferencedOnly"));
  }

}
