/*
 * Reads a DocumentPartInstance element into the DOM, building it for a parent of type
 * AbstractPartInstanceParent. It registers the same child types as the container-instance
 * deserializer: container, document, paragraph, root, row, section and table part instances. These
 * come after whatever its superclass registers. The parent class and check methods declare the
 * accepted parent type to the base deserializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstanceParent;
import de.dorrevia.mtext.tonic.dom.part.ContainerPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DocumentPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ParPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RowPartInstance;
import de.dorrevia.mtext.tonic.dom.part.SectionPartInstance;
import de.dorrevia.mtext.tonic.dom.part.TablePartInstance;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class DocumentPartInstanceDeserializer
    extends AbstractPartInstanceDeserializer<DocumentPartInstance, DocumentPartInstance.Builder>
{
    /**
     * Each call yields a new, independent deserializer.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<DocumentPartInstance> {
        @Override
        public DocumentPartInstanceDeserializer createDeserializer()
        {
            return new DocumentPartInstanceDeserializer();
        }
    }

    public DocumentPartInstanceDeserializer()
    {
        super(DocumentPartInstance.class.getSimpleName());
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void initChildElementProcessors()
    {
        // Superclass processors are registered first, then the nested instance types.
        super.initChildElementProcessors();
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ContainerPartInstance>("ContainerPartInstance", ContainerPartInstance.class));
        // This registration includes its own type, so a document part instance may contain further
        // document part instances.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<DocumentPartInstance>("DocumentPartInstance", DocumentPartInstance.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ParPartInstance>("ParPartInstance", ParPartInstance.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<RootPartInstance>("RootPartInstance", RootPartInstance.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<RowPartInstance>("RowPartInstance", RowPartInstance.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<SectionPartInstance>("SectionPartInstance", SectionPartInstance.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<TablePartInstance>("TablePartInstance", TablePartInstance.class));
    }

    @Override
    protected DocumentPartInstance.Builder createBuilder(Object parent)
    {
        // The cast matches the type accepted by checkParentObject; any other parent object would
        // cause a ClassCastException.
        return DocumentPartInstance.builder((AbstractPartInstanceParent) parent);
    }

    @Override
    protected Class<?> getParentObjectClass()
    {
        return AbstractPartInstanceParent.class;
    }

    @Override
    protected boolean checkParentObject(Object parent)
    {
        return parent instanceof AbstractPartInstanceParent;
    }
}
