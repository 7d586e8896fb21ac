/*
 * Rebuilds a GuideContributionInstance tree with a builder rather than props. The builder is
 * created from the parent object, the state attribute is converted and set on it, and each nested
 * GuideContributionInstance element is added as a child. The parent must be a
 * GuideContributionInstanceParent: getParentObjectClass and checkParentObject declare that type,
 * and createBuilder casts to it.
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

public class GuideContributionInstanceDeserializer extends AbstractBuilderDeserializer<GuideContributionInstance, GuideContributionInstance.Builder>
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
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);

        // The attribute may be absent, because GuideContributionInstanceSerializer omits it for
        // UNPROCESSED; GuideContributionStateConverter decides what a missing value becomes.
        mBuilder.setState(new GuideContributionStateConverter().deconvert(input.getAttributeValue("state")));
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
                // Children are added to the builder in the order their elements are processed,
                // which gives them their order in the rebuilt tree.
                mBuilder.addChildren(object);
            }
        });
    }

    @Override
    protected GuideContributionInstance.Builder createBuilder(Object parent)
    {
        // The cast throws ClassCastException for any other parent type; checkParentObject tests
        // the same type.
        return GuideContributionInstance.builder((GuideContributionInstanceParent) parent);
    }

    /**
     * Must name the same type that createBuilder casts to.
     */
    protected Class<?> getParentObjectClass()
    {
        return GuideContributionInstanceParent.class;
    }

    protected boolean checkParentObject(Object parent)
    {
        return parent instanceof GuideContributionInstanceParent;
    }
}
