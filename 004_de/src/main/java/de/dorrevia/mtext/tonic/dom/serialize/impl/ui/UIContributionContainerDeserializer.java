/*
 * Reads a UIContributionContainer through a builder bound to its owning part instance. Each nested
 * GuideContributionInstance element is deserialized separately and added to the container's guide
 * contributions. A parent that is not an AbstractPartInstance fails checkParentObject.
 * getParentObjectClass reports that type, and createBuilder casts to it.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.ui;

import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.ui.GuideContributionInstance;
import de.dorrevia.mtext.tonic.dom.ui.UIContributionContainer;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class UIContributionContainerDeserializer extends
    AbstractBuilderDeserializer<UIContributionContainer, UIContributionContainer.Builder>
{
  public static class Factory implements AbstractDeserializer.DeserializerFactory<UIContributionContainer>
  {
    @Override
    public UIContributionContainerDeserializer createDeserializer()
    {
      return new UIContributionContainerDeserializer();
    }
  }

  public UIContributionContainerDeserializer()
  {
    super("UIContributionContainer");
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
            // Each deserialized instance is added to the container builder in turn;
            // UIContributionContainerSerializer writes the same collection back with
            // serializeChildrenIterable.
            mBuilder.addGuideContribution(child);
          }
        });
  }

  @Override
  protected UIContributionContainer.Builder createBuilder(Object parent)
  {
    // The cast matches the type that getParentObjectClass and checkParentObject report; all three
    // must change together.
    return UIContributionContainer.builder((AbstractPartInstance) parent);
  }

  @Override
  protected Class<?> getParentObjectClass()
  {
    return AbstractPartInstance.class;
  }

  @Override
  protected boolean checkParentObject(Object parent)
  {
    // A null parent fails this check, because instanceof is false for null.
    return parent instanceof AbstractPartInstance;
  }

}
