/*
 * Reads a "PageLayout" element into a PageLayout through PageLayout.Builder rather than a prop
 * map. createBuilder makes the builder and hands it the parent object as context, and
 * deserializeAttributes copies the parentRef attribute onto it. Each child element processor
 * registered in initChildElementProcessors forwards one deserialized child into a builder setter
 * or adder. The element names handled here mirror those that PageLayoutSerializer writes, so a
 * name change must be made on both sides.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.oms.Key;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * A deserializer for PageLayout objects.
 */
public class PageLayoutDeserializer extends AbstractBuilderDeserializer<PageLayout, PageLayout.Builder> {


    /**
     * Returns a fresh deserializer on each call.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<PageLayout> {

        /**
         * @see DeserializerFactory#createDeserializer()
         */
        public PageLayoutDeserializer createDeserializer() {
            return new PageLayoutDeserializer();
        }

    }

    public PageLayoutDeserializer() {
        super("PageLayout");
    }

    /**
     * @see AbstractBuilderDeserializer#createBuilder(Object)
     */
    @Override
    protected PageLayout.Builder createBuilder(Object parent) {
        // The parent passed in becomes the builder's context, unlike PageLayoutsDeserializer,
        // which builds without one.
        PageLayout.Builder result = PageLayout.builder();
        result.setContext(parent);

        return result;
    }

    /**
     * @see de.dorrevia.mtext.tonic.serialize.AbstractDeserializer#deserializeAttributes(de.dorrevia.mtext.tonic.serialize.Input, de.dorrevia.mtext.tonic.serialize.DeserializerContext)
     */
    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);

        // parentRef is read as a plain string with no converter. It is the attribute
        // PageLayoutSerializer writes from getParentRef.
        mBuilder.setParentRef(input.getAttributeValue("parentRef"));
    }

    /**
     * @see de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer#initChildElementProcessors()
     */
    @Override
    protected void initChildElementProcessors() {
        // Each processor binds an element name to the Java type its content is deserialized into,
        // and to the builder call that receives the result.
        super.initChildElementProcessors();

        registerChildElementProcessor(new ChildElementProcessor<PageSize>("PageSize", PageSize.class) {
            public void processDeserializedChild(PageSize child) throws SerializationException {
                mBuilder.setLocalPageSize(child);
            }
        });
        // Landscape gets its own createDeserializer, which converts the value with
        // BooleanConverter, the same converter PageLayoutSerializer writes it with. The raw casts
        // bridge the untyped ConverterDeserializer to Deserializer<Boolean>.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("Landscape", Boolean.class) {
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setLocalLandscape(child);
            }

            public Deserializer<Boolean> createDeserializer(DeserializerContext context) throws SerializationException {
                return (Deserializer) new ConverterDeserializer((Converter) new BooleanConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<String>("PaperSource", String.class) {
            public void processDeserializedChild(String child) throws SerializationException {
                mBuilder.setLocalPaperSource(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<String>("OutputTray", String.class) {
            public void processDeserializedChild(String child) throws SerializationException {
                mBuilder.setLocalOutputTray(child);
            }
        });
        // RendererMetadata is a wrapper element whose nested processor handles the Key children
        // inside it. Each Key triggers its own addLocalRendererMetadataKey call, so repeated keys
        // mean repeated add calls.
        registerChildElementProcessor(new WrapperChildElementProcessor("RendererMetadata") {
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<Key>("Key", Key.class) {
                    public void processDeserializedChild(Key child) throws SerializationException {
                        mBuilder.addLocalRendererMetadataKey(child);
                    }
                });
            }
        });
        // RegionOrder wraps RegionRef strings, and each one is passed to addRegionRef as it is
        // read. This matches the list PageLayoutSerializer writes only when the layout has a
        // region order.
        registerChildElementProcessor(new WrapperChildElementProcessor("RegionOrder") {
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<String>("RegionRef", String.class) {
                    public void processDeserializedChild(String child) throws SerializationException {
                        mBuilder.addRegionRef(child);
                    }
                });
            }
        });
        // Region elements sit directly under PageLayout with no wrapper, matching
        // serializeChildrenIterable on the writing side. Each one is added with addLocalRegion.
        registerChildElementProcessor(new ChildElementProcessor<Region>("Region", Region.class) {
            public void processDeserializedChild(Region child) throws SerializationException {
                mBuilder.addLocalRegion(child);
            }
        });

    }

    /**
     * @see de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer#getParentObjectClass()
     */
    protected Class<?> getParentObjectClass() {
        // Returns null as the parent object class, and checkParentObject below returns true for
        // every parent object.
        return null;
    }

    /**
     * @see de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer#checkParentObject(Object)
     */
    protected boolean checkParentObject(Object parentObject) {
        return true;
    }
}
