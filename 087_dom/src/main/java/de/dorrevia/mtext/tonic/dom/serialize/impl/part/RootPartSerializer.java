package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.annotations.ContentType;
import de.dorrevia.mtext.tonic.serialize.override.ClassOverrideRules;
import de.dorrevia.mtext.tonic.serialize.override.ElementText;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRule;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRules;

/**
 * Custom serializer implementation for the corresponding DOM class.
 */
public class RootPartSerializer extends PartSerializer<RootPart> {

    /**
     * The class provides the serialize method for the corresponding object.
     */
    public static class Factory implements SerializerFactory<RootPart> {

        @Override
        public RootPartSerializer createSerializer() {
            return new RootPartSerializer();
        }

    }

    public RootPartSerializer() {
        super("RootPart");
    }

    /**
     * This is built once and shared by every RootPartSerializer. For Script values, the "script"
     * member is written as element text of content type TEXT rather than in the default form.
     */
    static final OverrideRules OVERRIDE_RULES = OverrideRules.of(
            ClassOverrideRules.of(Script.class, new OverrideRule("script", new ElementText(ContentType.TEXT))));

    protected OverrideRules getOverrideRules() {
        return OVERRIDE_RULES;
    }

    /**
     * The icon and preview image URIs are localizable, so they go through serializeMultiAttribute
     * with a LocalizableConverter instead of the single-value serializeAttribute.
     */
    protected void serializeAttributes(final RootPart rootPart, final Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(rootPart, output, context);

        // attribute "iconUri" is directly set via the object
        serializeMultiAttribute("iconUri", new LocalizableConverter(), rootPart.getIconUri(), output);

        // attribute "previewImageUri" is directly set via the object
        serializeMultiAttribute("previewImageUri", new LocalizableConverter(), rootPart.getPreviewImageUri(), output);
    }

    /**
     * The Fragments wrapper is written only when hasFragments is true, and child parts always
     * follow it. The item name Fragment is the same one used under FragmentsInstance in
     * RootPartInstanceSerializer.
     */
    protected void serializeElements(final RootPart rootPart, final Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(rootPart, output, context);

        // if there are elements for that list then serialize the list
        if (rootPart.hasFragments()) {
            // list element "Fragments" contains elements "Fragment" for every entry in the list
            serializeList("Fragments", "Fragment", null, rootPart.getFragments(), output, context);
        }
        // delegate for serialization of the child objects to the parent class
        serializeChildrenIterable(rootPart.getChildren(), output, context);
    }

    /**
     * This namespace must stay the same as the other part serializers so that mixed trees are
     * written in one namespace.
     */
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
