/*
 * While enabled, takes over the registered serializers of seven part ref classes so that clipboard
 * output of a selection can drop a partly covered ref and write only its part. enable stores each
 * class's current factory before registering a factory that returns this instance, and disable
 * puts the stored factories back and removes them from the map. serialize writes the whole ref
 * through its stored original serializer when the context is not an ElementSerializerContext or
 * when the selection covers the ref's visible content; otherwise the referenced part goes to the
 * part serializer from the registry. Standard serialization needs the factories stored by enable,
 * so enable must run before any serialization.
 */
package de.dorrevia.mtext.tonic.dom.serialize;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.RootPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.RowPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.TablePartRef;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.PartSerializer;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.Serializer;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializerRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * Clipboard serializer for part refs. The part ref is serialized as a whole only if the selection covers its whole
 * visible content; otherwise only the referenced part is serialized.
 */
public class PartRefClipboardSerializer extends AbstractSerializer<PartRef>
{
    /**
     * Factories registered for each part ref class before enable, keyed by class and removed again
     * by disable.
     */
    private final Map<Class, SerializerFactory> mOriginalSerializers;


    public PartRefClipboardSerializer()
    {
        super(null);
        mOriginalSerializers = new HashMap<Class, SerializerFactory>();
    }


    @Override
    public void serialize(PartRef value, Output output, SerializerContext context) throws SerializationException
    {
        if(context instanceof ElementSerializerContext)
        {
            if(shouldSerializePartRef(value, (ElementSerializerContext)context))
            {
                performStandardSerialization(value, output, context);
            }
            else
            {
                serializePartOnly(value, output, context);
            }
        }
        else
        {
            performStandardSerialization(value, output, context);
        }
    }


    private void performStandardSerialization(PartRef value, Output output, SerializerContext context) throws SerializationException
    {
        // Looks up the exact runtime class, so a subclass that is not one of the seven enabled
        // classes finds no entry.
        SerializerFactory serializerFactory = mOriginalSerializers.get(value.getClass());
        if(serializerFactory == null)
        {
            // Reached when enable has not stored a factory for this class, or when the registry
            // held none for it before enable.
            throw new SerializationException("No serializer factory found for class " + value.getClass());
        }

        Serializer serializer = serializerFactory.createSerializer();
        serializer.serialize(value, output, context);
    }


    private void serializePartOnly(PartRef value, Output output, SerializerContext context) throws SerializationException
    {
        // A ref without a part writes nothing.
        Part part = value.getPart();
        if(part != null)
        {
            // The part's serializer comes from the registry, which this class does not override
            // for parts, and is cast to PartSerializer.
            PartSerializer serializer = (PartSerializer) SerializerRegistry.getInstance().
                needSerializer(part.getClass());
            serializer.serialize(part, output, context);
        }
    }


    /**
     * Tests whether the given part ref should be serialized as a whole or only its part.
     *
     * @param partRef   part ref to test
     * @param context   serializer context
     * @return  <code>true</code> if the selection covers the whole visible content of the part ref,
     *  <code>false</code> if only the part should be serialized.
     */
    private boolean shouldSerializePartRef(PartRef partRef, ElementSerializerContext context)
    {
        // Index 0 is the first visible content position and index 1 the last. Example: a selection
        // that starts after the first position or ends before the last is partial and gives false,
        // while one that starts at or before the first and ends at or after the last gives true.
        TreePosition[] contentPositions = ElementFinder.getVisibleContentStartEnd(partRef);
        if(context.getSelection().getStartPosition().compareTo(contentPositions[0]) > 0 ||
            context.getSelection().getEndPosition().compareTo(contentPositions[1]) < 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }


    public void enable()
    {
        // Every replaced class gets this same factory, which returns this instance rather than a
        // new serializer, so all part refs share one map of originals.
        SerializerFactory factory = new SerializerFactory<PartRef>()
        {
            @Override
            public Serializer<PartRef> createSerializer()
            {
                return PartRefClipboardSerializer.this;
            }
        };
        registerSerializerFactory(RootPartRef.class, factory);
        registerSerializerFactory(DocumentPartRef.class, factory);
        registerSerializerFactory(SectionPartRef.class, factory);
        registerSerializerFactory(ContainerPartRef.class, factory);
        registerSerializerFactory(ParPartRef.class, factory);
        registerSerializerFactory(TablePartRef.class, factory);
        registerSerializerFactory(RowPartRef.class, factory);
    }


    private <T> void registerSerializerFactory(Class<T> valueClass, SerializerFactory<T> serializerFactory)
    {
        SerializerRegistry registry = SerializerRegistry.getInstance();
        // The previous factory is saved before it is overridden so that disable can restore it.
        mOriginalSerializers.put(valueClass, registry.getSerializerFactory(valueClass));
        registry.registerSerializerFactory(valueClass, serializerFactory);
    }


    public void disable()
    {
        unregisterSerializerFactory(RootPartRef.class);
        unregisterSerializerFactory(DocumentPartRef.class);
        unregisterSerializerFactory(SectionPartRef.class);
        unregisterSerializerFactory(ContainerPartRef.class);
        unregisterSerializerFactory(ParPartRef.class);
        unregisterSerializerFactory(TablePartRef.class);
        unregisterSerializerFactory(RowPartRef.class);
    }


    private <T> void unregisterSerializerFactory(Class<T> valueClass)
    {
        SerializerRegistry registry = SerializerRegistry.getInstance();
        // remove both returns the saved factory and deletes its entry, so after disable the map
        // holds no entry for this class.
        registry.registerSerializerFactory(valueClass, mOriginalSerializers.remove(valueClass));
    }
}
