/*
 * Reads a UIContribution element back into a UIContribution object. Two wrapper elements,
 * GuideArea and InputArea, register processors for the child element names they accept. Each
 * deserialized child is stored with addProp under its wrapper's name. createDeserializedObject
 * then reads both props as lists and passes them to the UIContribution constructor, so the prop
 * keys used here must match the ones read there.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.ui;

import de.dorrevia.mtext.tonic.dom.ui.ActionLink;
import de.dorrevia.mtext.tonic.dom.ui.ContentLink;
import de.dorrevia.mtext.tonic.dom.ui.Field;
import de.dorrevia.mtext.tonic.dom.ui.Group;
import de.dorrevia.mtext.tonic.dom.ui.GuideFolder;
import de.dorrevia.mtext.tonic.dom.ui.UIContribution;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.List;

public class UIContributionDeserializer extends AbstractPropDeserializer<UIContribution>
{
  public static class Factory implements AbstractDeserializer.DeserializerFactory<UIContribution>
  {
    @Override
    public UIContributionDeserializer createDeserializer()
    {
      return new UIContributionDeserializer();
    }
  }

  public UIContributionDeserializer()
  {
    super("UIContribution");
  }

  @Override
  protected void initChildElementProcessors()
  {
    // Keeps the processors the superclass registers; the two wrappers below are added on top of
    // them.
    super.initChildElementProcessors();

    // All three kinds of GuideArea child are stored under the one GuideArea key, so the resulting
    // list mixes action links, content links and folders.
    registerChildElementProcessor(new WrapperChildElementProcessor("GuideArea")
    {
      @Override
      protected void initChildElementProcessors()
      {
        registerChildElementProcessor(new ChildElementProcessor<ActionLink>("ActionLink", ActionLink.class)
        {
          @Override
          public void processDeserializedChild(ActionLink child) throws SerializationException
          {
            addProp("GuideArea", child);
          }
        });

        registerChildElementProcessor(new ChildElementProcessor<ContentLink>("ContentLink", ContentLink.class)
        {
          @Override
          public void processDeserializedChild(ContentLink child) throws SerializationException
          {
            addProp("GuideArea", child);
          }
        });

        // The element name is Folder, but the type built from it is GuideFolder.
        registerChildElementProcessor(new ChildElementProcessor<GuideFolder>("Folder", GuideFolder.class)
        {
          @Override
          public void processDeserializedChild(GuideFolder child) throws SerializationException
          {
            addProp("GuideArea", child);
          }
        });
      }
    });

    // Field and Group children are both stored under the InputArea key.
    registerChildElementProcessor(new WrapperChildElementProcessor("InputArea")
    {
      @Override
      protected void initChildElementProcessors()
      {
        registerChildElementProcessor(new ChildElementProcessor<Field>("Field", Field.class)
        {
          @Override
          public void processDeserializedChild(Field child) throws SerializationException
          {
            addProp("InputArea", child);
          }
        });

        registerChildElementProcessor(new ChildElementProcessor<Group>("Group", Group.class)
        {
          @Override
          public void processDeserializedChild(Group child) throws SerializationException
          {
            addProp("InputArea", child);
          }
        });
      }
    });
  }

  @Override
  protected UIContribution createDeserializedObject()
  {
    // The raw List casts are unchecked, and each list holds whatever children were added under its
    // key, whatever their types.
    return new UIContribution((List)getProp("GuideArea"), (List)getProp("InputArea"));
  }
}
