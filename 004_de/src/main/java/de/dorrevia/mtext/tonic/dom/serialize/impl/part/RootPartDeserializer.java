/*
 * Reads a "RootPart" element into a RootPart builder bound to its Root parent. On top of the
 * PartDeserializer base, it reads the localizable iconUri and previewImageUri attributes. It
 * collects Script fragments from a "Fragments" wrapper and accepts Document children. The override
 * rules are taken from RootPartSerializer, so reading and writing treat a Script's content the
 * same way.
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

public class RootPartDeserializer extends PartDeserializer<RootPart, RootPart.Builder> {
	public static class Factory implements AbstractDeserializer.DeserializerFactory<RootPart> {
		@Override
		public RootPartDeserializer createDeserializer() {
			return new RootPartDeserializer();
		}
	}

	public RootPartDeserializer() {
		super("RootPart");
	}

	@Override
	protected OverrideRules getOverrideRules() {
		// Returning the serializer's constant keeps both directions in step: a Script's "script"
		// property is carried as TEXT element text.
		return RootPartSerializer.OVERRIDE_RULES;
	}

	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
		super.deserializeAttributes(input, context);

        // LocalizableConverter gets the attribute name and the whole input rather than one value.
        // This matches the serializer's serializeMultiAttribute for the same localizable fields.
        mBuilder.setIconUri(new LocalizableConverter().deconvert("iconUri", input));
        mBuilder.setPreviewImageUri(new LocalizableConverter().deconvert("previewImageUri", input));
	}

	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();

        // A Fragment element counts only inside the Fragments wrapper. Each one read is added to
        // the builder in document order. The serializer leaves the wrapper out when there are no
        // fragments, and then none are added.
        registerChildElementProcessor(new WrapperChildElementProcessor("Fragments") {
			@Override
			protected void initChildElementProcessors() {
        		registerChildElementProcessor(new ChildElementProcessor<Script>("Fragment", Script.class) {
					@Override
					public void processDeserializedChild(Script child) throws SerializationException {
						mBuilder.addFragment(child);
					}
				});
			}
		});
		// Document children are registered with no callback, so the base processor handles them.
		registerChildElementProcessor(new ChildElementProcessor<Document>("Document", Document.class));
	}

	@Override
	protected RootPart.Builder createBuilder(Object parentObject) {
		// The cast agrees with getParentObjectClass and checkParentObject, which both require a
		// Root.
		return RootPart.builder((Root) parentObject);
	}

	@Override
	protected Class<?> getParentObjectClass() {
		return Root.class;
	}

	@Override
	protected boolean checkParentObject(Object parentObject) {
		return parentObject instanceof Root;
	}
}
