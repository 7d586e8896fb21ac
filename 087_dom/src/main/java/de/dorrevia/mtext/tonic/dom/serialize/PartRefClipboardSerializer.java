/*
 * Acts as a temporary hook in the global SerializerRegistry. enable swaps the registered factories
 * of seven PartRef classes for one that returns this instance, and saves each previous factory in
 * mOriginalSerializers; disable puts the saved factories back. serialize therefore has to run
 * between enable and disable, because the standard path looks up the saved factory and fails when
 * none was stored. A reference outside the selection is reduced to its Part, which is written by
 * the serializer registered for the Part's class.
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
 * Serializes Part references completely when the selection covers their visible content, otherwise
 * serializes only the Part of the reference
 */
public class PartRefClipboardSerializer extends AbstractSerializer<PartRef>
{
    /**
     * The map is keyed by exact runtime class, so a PartRef subclass that is not one of the seven
     * registered classes finds no factory.
     */
    private final Map<Class, SerializerFactory> mOriginalSerializers = new HashMap<Class, SerializerFactory>();

    /**
     * Creates new instance.
     */
    public PartRefClipboardSerializer()
    {
        super(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void serialize(PartRef value, Output output, SerializerContext context) throws SerializationException
    {
        // Any other context type gets the standard output unchanged.
        if (!(context instanceof ElementSerializerContext))
        {
            performStandardSerialization(value, output, context);
        }
        else if (shouldSerializePartRef(value, (ElementSerializerContext) context))
        {
            performStandardSerialization(value, output, context);
        }
        else
        {
            serializePartOnly(value, output, context);
        }
    }

    private void performStandardSerialization(PartRef value, Output output, SerializerContext context) throws SerializationException
    {
        final SerializerFactory factory = mOriginalSerializers.get(value.getClass());
        if (factory == null)
        {
            throw new SerializationException("No serializer factory found for class " + value.getClass());
        }
        // A fresh serializer from the saved factory does the normal work, so this hook is not
        // called again for the same value.
        final Serializer serializer = factory.createSerializer();
        serializer.serialize(value, output, context);
    }

    private void serializePartOnly(PartRef value, Output output, SerializerContext context) throws SerializationException
    {
        final Part part = value.getPart();
        // A reference without a Part writes nothing.
        if (part != null)
        {
            final PartSerializer serializer = (PartSerializer) SerializerRegistry.getInstance().needSerializer(part.getClass());
            serializer.serialize(part, output, context);
        }
    }

    private boolean shouldSerializePartRef(PartRef ref, ElementSerializerContext context)
    {
        // startEnd holds the first and last visible positions of the reference. The reference is
        // kept whole only when the selection starts at or before the first and ends at or after
        // the last. For example, a selection running from the very start of the visible content to
        // beyond its end keeps the whole reference.
        final TreePosition[] startEnd = ElementFinder.getVisibleContentStartEnd(ref);
        return context.getSelection().getStartPosition().compareTo(startEnd[0]) <= 0 &&
               context.getSelection().getEndPosition().compareTo(startEnd[1]) >= 0;
    }

    /**
     * Enables serialization hook.
     */
    public void enable()
    {
        // One factory instance serves all seven classes and always hands out this same serializer.
        final AbstractSerializer.SerializerFactory factory = new SerializerFactory<PartRef>()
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

    private <T> void registerSerializerFactory(Class<T> valueClass, AbstractSerializer.SerializerFactory<T> serializerFactory)
    {
        final SerializerRegistry registry = SerializerRegistry.getInstance();
        // The previous factory is stored before the new one is registered, so that disable can
        // restore it.
        mOriginalSerializers.put(valueClass, registry.getSerializerFactory(valueClass));
        registry.registerSerializerFactory(valueClass, serializerFactory);
    }

    /**
     * Disables serialization hook.
     */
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
        // Re-registers the saved factory and removes it from the map, so a later enable saves
        // whatever is registered at that point.
        SerializerRegistry.getInstance().registerSerializerFactory(valueClass, mOriginalSerializers.remove(valueClass));
    }
}
