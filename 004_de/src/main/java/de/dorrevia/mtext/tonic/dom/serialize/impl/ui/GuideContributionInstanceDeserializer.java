/*
 * Reads a GuideContributionInstance through a builder created for its parent object. The state
 * attribute is converted and set on the builder. Nested GuideContributionInstance elements are
 * added as children, and since each child is itself such an element, instance trees are rebuilt
 * level by level. The parent must be a GuideContributionInstanceParent, the type that
 * createBuilder casts to and that getParentObjectClass and checkParentObject report.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.ui;

import de.dorrevia.mtext.tonic.dom.serialize.impl.part.GuideContributionStateConverter;
import de.dorrevia.mtext.tonic.dom.ui.GuideContributionInstance;
import de.dorrevia.mtext.tonic.dom.ui.GuideContributionInstanceParent;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class GuideContributionInstanceDeserializer extends
    AbstractBuilderDeserializer<GuideContributionInstance, GuideContributionInstance.Builder>
{
  public static class Factory implements AbstractDeserializer.DeserializerFactory<GuideContributionInstance>
  {
    @Override
    public GuideContributionInstanceDeserializer createDeserializer()
    {
      return new GuideContributionInstanceDeserializer();
    }
  }

  public GuideContributionInstanceDeserializer()
  {
    super("GuideContributionInstance");
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context)
      throws SerializationException
  {
    super.deserializeAttributes(input, context);
    // The serializer leaves state out for UNPROCESSED, so a round trip restores UNPROCESSED only
    // if the converter or builder turns an absent attribute into that state.
    mBuilder.setState(
        new GuideContributionStateConverter().deconvert(input.getAttributeValue("state")));
  }

  @Override
  protected void initChildElementProcessors()
  {
    super.initChildElementProcessors();
    registerChildElementProcessor(
        new ChildElementProcessor<GuideContributionInstance>("GuideContributionInstance",
            GuideContributionInstance.class)
        {
          @Override
          public void processDeserializedChild(GuideContributionInstance child)
              throws SerializationException
          {
            // mBuilder belongs to the instance being read, so each nested instance becomes its
            // child.
            mBuilder.addChildren(child);
          }
        });
  }

  @Override
  protected GuideContributionInstance.Builder createBuilder(Object parent)
  {
    // The cast assumes a GuideContributionInstanceParent; getParentObjectClass and
    // checkParentObject name the same type and must change together with it.
    return GuideContributionInstance.builder((GuideContributionInstanceParent) parent);
  }

  @Override
  protected Class<?> getParentObjectClass()
  {
    return GuideContributionInstanceParent.class;
  }

  @Override
  protected boolean checkParentObject(Object parent)
  {
    // A null parent fails this check, because instanceof is false for null.
    return parent instanceof GuideContributionInstanceParent;
  }

}
