/*
 * Rebuilds a UIContributionContainer with a builder created from its parent object, which must be
 * an AbstractPartInstance. Each GuideContributionInstance child element is handed to the builder
 * as a guide contribution. No attributes of its own are read, which matches
 * UIContributionContainerSerializer, since it writes only child elements.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.ui;

import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.ui.GuideContributionInstance;
import de.dorrevia.mtext.tonic.dom.ui.UIContributionContainer;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class UIContributionContainerDeserializer extends AbstractBuilderDeserializer<UIContributionContainer, UIContributionContainer.Builder>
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

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<GuideContributionInstance>("GuideContributionInstance", GuideContributionInstance.class)
        {
            @Override
            public void processDeserializedChild(GuideContributionInstance object) throws SerializationException
            {
                // Instances reach the builder in the order their elements are processed.
                mBuilder.addGuideContribution(object);
            }
        });
    }

    @Override
    protected UIContributionContainer.Builder createBuilder(Object parent)
    {
        // The cast throws ClassCastException for any other parent; getParentObjectClass and
        // checkParentObject name the same type.
        return UIContributionContainer.builder((AbstractPartInstance) parent);
    }

    protected Class<?> getParentObjectClass()
    {
        return AbstractPartInstance.class;
    }

    protected boolean checkParentObject(Object parent)
    {
        return parent instanceof AbstractPartInstance;
    }
}
