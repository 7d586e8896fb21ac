/*
 * Shared base for the part-reference deserializers. It reads the uri and modelEditingTarget
 * attributes and registers processors for DataUri, FallbackContent, an Extensions wrapper and
 * Annotations, all applied to the subclass's builder held in mBuilder. Subclasses supply the
 * element name, the builder for their parent type and any further child processors. The subclasses
 * shown call super.initChildElementProcessors first, which keeps these base processors. The type
 * parameters tie the builder to the PartRef it produces, so the shared builder setters can be used
 * here without knowing the concrete type.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref;

import de.dorrevia.mtext.tonic.dom.annotations.Annotations;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtension;
import de.dorrevia.mtext.tonic.dom.extensions.DocumentExtension;
import de.dorrevia.mtext.tonic.dom.extensions.ParExtension;
import de.dorrevia.mtext.tonic.dom.extensions.RowExtension;
import de.dorrevia.mtext.tonic.dom.extensions.SectionExtension;
import de.dorrevia.mtext.tonic.dom.extensions.TableExtension;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.FallbackContent;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector.PartSelectorChildDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public abstract class PartRefDeserializer<T extends PartRef<?, ?, ?>, B extends PartRef.Builder<T, B, ?>> 
		extends PartSelectorChildDeserializer<T, B> {
	
	protected PartRefDeserializer(String serializedClassName) {
		super(serializedClassName);
	}

	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
		super.deserializeAttributes(input, context);
		
		// Both attributes are passed through as raw strings with no conversion; whatever
		// getAttributeValue returns for an absent attribute goes to the builder unchanged.
		mBuilder.setUri(input.getAttributeValue("uri"));
		mBuilder.setModelEditingTarget(input.getAttributeValue("modelEditingTarget"));
	}

	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();
		
		// DataUri and FallbackContent are single children handed to setters, while the extensions
		// below are added one call at a time.
		registerChildElementProcessor(new ChildElementProcessor<DataUri>("DataUri", DataUri.class) {
			@Override
			public void processDeserializedChild(DataUri child) throws SerializationException {
				mBuilder.setDataUri(child);
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<FallbackContent>("FallbackContent", FallbackContent.class) {
			@Override
			public void processDeserializedChild(FallbackContent child) throws SerializationException {
				mBuilder.setFallbackContent(child);
			}
		});
		
		// Extensions are not direct children of the part ref. They sit inside an Extensions
		// wrapper element, whose own nested processors handle the six extension kinds. Every kind
		// goes to the same addExtension, so mixed kinds all reach the builder through one method.
		registerChildElementProcessor(new WrapperChildElementProcessor("Extensions") {
			@Override
			protected void initChildElementProcessors() {
				registerChildElementProcessor(new ChildElementProcessor<ContainerExtension>("ContainerExtension", ContainerExtension.class) {
					@Override
					public void processDeserializedChild(ContainerExtension child) throws SerializationException {
						mBuilder.addExtension(child);
					}
				});

				registerChildElementProcessor(new ChildElementProcessor<DocumentExtension>("DocumentExtension", DocumentExtension.class) {
					@Override
					public void processDeserializedChild(DocumentExtension child) throws SerializationException {
						mBuilder.addExtension(child);
					}
				});

				registerChildElementProcessor(new ChildElementProcessor<ParExtension>("ParExtension", ParExtension.class) {
					@Override
					public void processDeserializedChild(ParExtension child) throws SerializationException {
						mBuilder.addExtension(child);
					}
				});

				registerChildElementProcessor(new ChildElementProcessor<RowExtension>("RowExtension", RowExtension.class) {
					@Override
					public void processDeserializedChild(RowExtension child) throws SerializationException {
						mBuilder.addExtension(child);
					}
				});

				registerChildElementProcessor(new ChildElementProcessor<SectionExtension>("SectionExtension", SectionExtension.class) {
					@Override
					public void processDeserializedChild(SectionExtension child) throws SerializationException {
						mBuilder.addExtension(child);
					}
				});

				registerChildElementProcessor(new ChildElementProcessor<TableExtension>("TableExtension", TableExtension.class) {
					@Override
					public void processDeserializedChild(TableExtension child) throws SerializationException {
						mBuilder.addExtension(child);
					}
				});
			}
		});
		
		// Annotations are read as one child element and set on the builder as a whole.
		registerChildElementProcessor(new ChildElementProcessor<Annotations>("Annotations", Annotations.class) {
			@Override
			public void processDeserializedChild(Annotations child) throws SerializationException {
				mBuilder.setAnnotations(child);
			}
		});
	}
}
