/*
 * Rebuilds OutputSettings from an "OutputSettings" element into OutputSettings.Builder. The
 * "staple" attribute is read with BooleanConverter. Four wrapper elements, Parameters,
 * DataDefinition, RendererMetadata and UserData, each hold repeated items that are added to the
 * builder one at a time, and Target elements sit directly under the root. The element names mirror
 * OutputSettingsSerializer, which writes the four lists as wrapped iterables and the targets as
 * plain children. The builder is created for the parent Element.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.oms;

import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.oms.Key;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.oms.TargetParamDef;
import de.dorrevia.mtext.tonic.dom.oms.UserData;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class OutputSettingsDeserializer extends AbstractBuilderDeserializer<OutputSettings, OutputSettings.Builder>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<OutputSettings>
    {
        @Override
        public OutputSettingsDeserializer createDeserializer()
        {
            return new OutputSettingsDeserializer();
        }
    }

    public OutputSettingsDeserializer()
    {
        super("OutputSettings");
    }

    @Override
    protected void deserializeAttributes(Input serializer, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(serializer, context);
        // This runs after the inherited attributes, and the text of "staple" goes through
        // BooleanConverter before it reaches setStaple.
        mBuilder.setStaple(new BooleanConverter().deconvert(serializer.getAttributeValue("staple")));
    }

    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();

        // Each wrapper registers its item processors inside its own initChildElementProcessors, so
        // they belong to that wrapper. The anonymous inner classes still write into the outer
        // mBuilder.
        registerChildElementProcessor(new WrapperChildElementProcessor("Parameters")
        {
            protected void initChildElementProcessors()
            {
                registerChildElementProcessor(new ChildElementProcessor<TargetParamDef>("Parameter", TargetParamDef.class)
                {
                    @Override
                    public void processDeserializedChild(TargetParamDef child) throws SerializationException
                    {
                        mBuilder.addParameter(child);
                    }
                });
            }
        });

        registerChildElementProcessor(new WrapperChildElementProcessor("DataDefinition")
        {
            protected void initChildElementProcessors()
            {
                // DataNodeDef and ParamDef items both go to addDataDefinition, so one
                // DataDefinition wrapper can mix the two kinds, and they are added in the order
                // the processors receive them.
                registerChildElementProcessor(new ChildElementProcessor<DataNodeDef>("DataNodeDef", DataNodeDef.class)
                {
                    @Override
                    public void processDeserializedChild(DataNodeDef child) throws SerializationException
                    {
                        mBuilder.addDataDefinition(child);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<ParamDef>("ParamDef", ParamDef.class)
                {
                    @Override
                    public void processDeserializedChild(ParamDef child) throws SerializationException
                    {
                        mBuilder.addDataDefinition(child);
                    }
                });
            }
        });

        registerChildElementProcessor(new WrapperChildElementProcessor("RendererMetadata")
        {
            protected void initChildElementProcessors()
            {
                // Renderer metadata entries are Key elements, the same type KeySerializer writes.
                registerChildElementProcessor(new ChildElementProcessor<Key>("Key", Key.class)
                {
                    @Override
                    public void processDeserializedChild(Key child) throws SerializationException
                    {
                        mBuilder.addRendererMetadataKey(child);
                    }
                });
            }
        });

        registerChildElementProcessor(new WrapperChildElementProcessor("UserData")
        {
            protected void initChildElementProcessors()
            {
                // The wrapper and its items share the name "UserData", so each UserData item is
                // nested inside a UserData wrapper element.
                registerChildElementProcessor(new ChildElementProcessor<UserData>("UserData", UserData.class)
                {
                    @Override
                    public void processDeserializedChild(UserData child) throws SerializationException
                    {
                        mBuilder.addUserData(child);
                    }
                });
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Target>("Target", Target.class));
    }

    @Override
    protected OutputSettings.Builder createBuilder(Object parentObject)
    {
        // The cast relies on the parent being an Element, the class that getParentObjectClass
        // reports and checkParentObject tests.
        return OutputSettings.builder((Element) parentObject);
    }

    protected Class<?> getParentObjectClass()
    {
        return Element.class;
    }

    protected boolean checkParentObject(Object parentObject)
    {
        return parentObject instanceof Element;
    }
}
