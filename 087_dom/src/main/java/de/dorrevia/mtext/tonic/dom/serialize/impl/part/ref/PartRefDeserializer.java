/*
 * Reads the attributes and child elements shared by every kind of part reference into a builder,
 * and leaves it to each concrete subclass to create that builder and add its own children.
 * Attribute reading and child registration each call the superclass first. So inherited attributes
 * are read before uri and modelEditingTarget, and inherited processors are registered before the
 * ones here. Each processor receives a child that is already deserialized and passes it straight
 * to the inherited builder held in mBuilder. The element and attribute names match those written
 * by PartRefSerializer, so output from that class reads back here.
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

/**
 * T is the part reference that gets built and B is its builder type; concrete subclasses bind both
 * and supply the builder through createBuilder.
 */
public abstract class PartRefDeserializer<T extends PartRef<?, ?, ?>, B extends PartRef.Builder<T, B, ?>> extends PartSelectorChildDeserializer<T, B> {
    protected PartRefDeserializer(final String serializedClassName) {
        // The name is passed on unchanged; the concrete subclasses pass the element name they
        // handle, such as RowPartRef.
        super(serializedClassName);
    }

    @Override
    protected void deserializeAttributes(final Input input, final DeserializerContext context) throws SerializationException {
        // Runs first so that attributes handled at the part selector child level are applied
        // before the reference-specific ones.
        super.deserializeAttributes(input, context);

        // Both values are looked up by attribute name and given to the builder as read, with no
        // check here; these names must stay in step with PartRefSerializer.serializeAttributes.
        mBuilder.setUri(input.getAttributeValue("uri"));
        mBuilder.setModelEditingTarget(input.getAttributeValue("modelEditingTarget"));
    }

    @Override
    protected void initChildElementProcessors() {
        // Keeps the inherited processors; the concrete subclasses in turn call this method before
        // they register their Param processor.
        super.initChildElementProcessors();

        // DataUri, FallbackContent and Annotations each go to a setter, while extensions and
        // params are passed to add methods one child at a time.
        registerChildElementProcessor(new ChildElementProcessor<DataUri>("DataUri", DataUri.class) {
            @Override
            public void processDeserializedChild(final DataUri child) throws SerializationException {
                mBuilder.setDataUri(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<FallbackContent>("FallbackContent", FallbackContent.class) {
            @Override
            public void processDeserializedChild(final FallbackContent child) throws SerializationException {
                mBuilder.setFallbackContent(child);
            }
        });
        // Extension children sit inside an Extensions wrapper element, matching
        // serializeIterable("Extensions", ...) in PartRefSerializer; the processors below are
        // registered on the wrapper, not on this deserializer.
        registerChildElementProcessor(new WrapperChildElementProcessor("Extensions") {
            protected void initChildElementProcessors() {
                // Six extension kinds are accepted, each under its own element name and class, and
                // all of them reach the builder through the same addExtension call.
                registerChildElementProcessor(new ChildElementProcessor<ContainerExtension>("ContainerExtension", ContainerExtension.class) {
                    @Override
                    public void processDeserializedChild(final ContainerExtension child) throws SerializationException {
                        mBuilder.addExtension(child);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<DocumentExtension>("DocumentExtension", DocumentExtension.class) {
                    @Override
                    public void processDeserializedChild(final DocumentExtension child) throws SerializationException {
                        mBuilder.addExtension(child);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<ParExtension>("ParExtension", ParExtension.class) {
                    @Override
                    public void processDeserializedChild(final ParExtension child) throws SerializationException {
                        mBuilder.addExtension(child);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<RowExtension>("RowExtension", RowExtension.class) {
                    @Override
                    public void processDeserializedChild(final RowExtension child) throws SerializationException {
                        mBuilder.addExtension(child);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<SectionExtension>("SectionExtension", SectionExtension.class) {
                    @Override
                    public void processDeserializedChild(final SectionExtension child) throws SerializationException {
                        mBuilder.addExtension(child);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<TableExtension>("TableExtension", TableExtension.class) {
                    @Override
                    public void processDeserializedChild(final TableExtension child) throws SerializationException {
                        mBuilder.addExtension(child);
                    }
                });
            }
        });
        // Registered after the Extensions wrapper, in the same order as the elements
        // PartRefSerializer writes.
        registerChildElementProcessor(new ChildElementProcessor<Annotations>("Annotations", Annotations.class) {
            @Override
            public void processDeserializedChild(final Annotations child) throws SerializationException {
                mBuilder.setAnnotations(child);
            }
        });
    }
}
