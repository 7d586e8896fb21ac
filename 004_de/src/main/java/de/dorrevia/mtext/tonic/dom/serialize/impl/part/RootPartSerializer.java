/*
 * Writes a RootPart as a "RootPart" element in the dom namespace. The localizable icon and preview
 * URIs become multi-attributes, fragments go into a Fragments wrapper, and the children are
 * written after them. OVERRIDE_RULES is package-visible because RootPartDeserializer reads the
 * same rules back, which keeps Script content written and read the same way.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.annotations.ContentType;
import de.dorrevia.mtext.tonic.serialize.override.ClassOverrideRules;
import de.dorrevia.mtext.tonic.serialize.override.ElementText;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRule;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRules;

public class RootPartSerializer extends PartSerializer<RootPart> {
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
     * For Script values, the "script" property is written as element text of content type TEXT.
     * RootPartDeserializer returns this same constant.
     */
    final static OverrideRules OVERRIDE_RULES = OverrideRules.of(
            ClassOverrideRules.of(
                    Script.class,
                    new OverrideRule("script",
                            new ElementText(ContentType.TEXT))));

	@Override
	protected OverrideRules getOverrideRules() {
		return OVERRIDE_RULES;
	}

	@Override
	protected void serializeAttributes(RootPart object, Output output, SerializerContext context) throws SerializationException {
		super.serializeAttributes(object, output, context);

        // Each localizable value goes through serializeMultiAttribute. The deserializer reads it
        // back by name from the whole input with LocalizableConverter.
        serializeMultiAttribute("iconUri", new LocalizableConverter(), object.getIconUri(), output);
        serializeMultiAttribute("previewImageUri", new LocalizableConverter(), object.getPreviewImageUri(), output);
	}

	@Override
	protected void serializeElements(RootPart object, Output output, SerializerContext context) throws SerializationException {
		super.serializeElements(object, output, context);

        // The Fragments wrapper is written only when hasFragments is true, so a root part with no
        // fragments produces no empty wrapper. Each Script becomes a Fragment entry.
        if ( object.hasFragments() ) {
            serializeList("Fragments", "Fragment", null, object.getFragments(), output, context);
        }
        // Children follow the fragment list.
        serializeChildrenIterable(object.getChildren(), output, context);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
