/*
 * Rebuilds a RootPart under a Root parent, on top of the common PartDeserializer handling. It adds
 * the localizable icon and preview image URIs, a Fragments wrapper of scripts and a Document
 * child. Its override rules come from RootPartSerializer, so reading and writing share one rule
 * set. Root is named consistently in getParentObjectClass, checkParentObject and the cast in
 * createBuilder.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRules;

/**
 * Deserializer for the class {@link RootPart}.
 */
public class RootPartDeserializer extends PartDeserializer<RootPart, RootPart.Builder>
{
    protected OverrideRules getOverrideRules()
    {
        // Returning the serializer's static rule object keeps both directions on one definition,
        // so changing the rules there changes them here too.
        return RootPartSerializer.OVERRIDE_RULES;
    }

    @Override
    protected RootPart.Builder createBuilder(Object parentObject)
    {
        // The cast throws ClassCastException for any parent that is not a Root.
        return RootPart.builder((Root) parentObject);
    }

    protected Class<?> getParentObjectClass()
    {
        return Root.class;
    }

    protected boolean checkParentObject(Object parentObject)
    {
        return parentObject instanceof Root;
    }

    public static class Factory implements AbstractDeserializer.DeserializerFactory<RootPart>
    {
        @Override
        public RootPartDeserializer createDeserializer()
        {
            return new RootPartDeserializer();
        }
    }

    public RootPartDeserializer()
    {
        super("RootPart");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);

        // Like title and description, these are localizable, read by attribute name through
        // LocalizableConverter after the inherited attributes.
        mBuilder.setIconUri(new LocalizableConverter().deconvert("iconUri", input));
        mBuilder.setPreviewImageUri(new LocalizableConverter().deconvert("previewImageUri", input));
    }

    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();

        // Each Fragment script inside the Fragments wrapper is passed to addFragment, one call per
        // element, so a root part can carry several fragments.
        registerChildElementProcessor(new WrapperChildElementProcessor("Fragments")
        {
            protected void initChildElementProcessors()
            {
                registerChildElementProcessor(new ChildElementProcessor<Script>("Fragment", Script.class)
                {
                    @Override
                    public void processDeserializedChild(Script script) throws SerializationException
                    {
                        mBuilder.addFragment(script);
                    }
                });
            }
        });

        // The Document child has no callback override, so the processor's default behaviour
        // handles it rather than a builder setter.
        registerChildElementProcessor(new ChildElementProcessor("Document", Document.class));
    }
}
