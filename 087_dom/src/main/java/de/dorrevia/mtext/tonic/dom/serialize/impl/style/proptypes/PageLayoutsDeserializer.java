/*
 * Reads a "PageLayouts" element into a PageLayouts through its builder. The parentRef attribute
 * goes onto the builder. Four child processors take PageLayout elements named First, Front, Back
 * and DefaultPageLayout into the matching builder setters. All four carry the same type, so only
 * the element name decides which slot a layout fills, and these names must match the ones
 * PageLayoutsSerializer writes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * A deserializer for PageLayouts objects.
 */
public class PageLayoutsDeserializer extends AbstractBuilderDeserializer<PageLayouts, PageLayouts.Builder> {


    /**
     * Returns a fresh deserializer on each call.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<PageLayouts> {

        /**
         * @see DeserializerFactory#createDeserializer()
         */
        public PageLayoutsDeserializer createDeserializer() {
            return new PageLayoutsDeserializer();
        }

    }

    public PageLayoutsDeserializer() {
        super("PageLayouts");
    }

    /**
     * @see AbstractBuilderDeserializer#createBuilder(Object)
     */
    @Override
    protected PageLayouts.Builder createBuilder(Object parent) {
        // Unlike PageLayoutDeserializer, this does not pass the parent object to the builder as
        // context.
        return PageLayouts.builder();
    }

    /**
     * @see de.dorrevia.mtext.tonic.serialize.AbstractDeserializer#deserializeAttributes(de.dorrevia.mtext.tonic.serialize.Input, de.dorrevia.mtext.tonic.serialize.DeserializerContext)
     */
    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);

        // parentRef is taken as the raw attribute string, with no converter.
        mBuilder.setParentRef(input.getAttributeValue("parentRef"));
    }

    /**
     * @see de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer#initChildElementProcessors()
     */
    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        // The element name selects the slot, and the class argument makes the content deserialize
        // as a PageLayout.
        registerChildElementProcessor(new ChildElementProcessor<PageLayout>("First", PageLayout.class) {
            public void processDeserializedChild(PageLayout child) throws SerializationException {
                mBuilder.setLocalFirst(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<PageLayout>("Front", PageLayout.class) {
            public void processDeserializedChild(PageLayout child) throws SerializationException {
                mBuilder.setLocalFront(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<PageLayout>("Back", PageLayout.class) {
            public void processDeserializedChild(PageLayout child) throws SerializationException {
                mBuilder.setLocalBack(child);
            }
        });
        // The element is named DefaultPageLayout but fills setLocalDefault, matching
        // getLocalDefault on the writing side.
        registerChildElementProcessor(new ChildElementProcessor<PageLayout>("DefaultPageLayout", PageLayout.class) {
            public void processDeserializedChild(PageLayout child) throws SerializationException {
                mBuilder.setLocalDefault(child);
            }
        });
    }

    /**
     * @see de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer#getParentObjectClass()
     */
    protected Class<?> getParentObjectClass() {
        // getParentObjectClass returns null, and checkParentObject returns true for any parent
        // object.
        return null;
    }

    /**
     * @see de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer#checkParentObject(Object)
     */
    protected boolean checkParentObject(Object parentObject) {
        return true;
    }
}
