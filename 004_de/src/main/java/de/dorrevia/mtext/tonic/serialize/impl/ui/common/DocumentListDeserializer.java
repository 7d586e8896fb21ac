/*
 * Reads a DocumentList element back into an object by collecting properties first and building the
 * result at the end. Column elements nested inside a Columns wrapper are deserialized as
 * DocumentListColumn and stored under the "Columns" property. createDeserializedObject then hands
 * that property to the DocumentList constructor.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.DocumentList;
import de.dorrevia.mtext.tonic.ui.common.DocumentListColumn;

import java.util.List;

/**
 * Deserializer for {@link DocumentList} objects.
 */
public class DocumentListDeserializer extends AbstractPropDeserializer<DocumentList>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<DocumentList>
    {
        @Override
        public DocumentListDeserializer createDeserializer()
        {
            return new DocumentListDeserializer();
        }
    }

    public DocumentListDeserializer()
    {
        super("DocumentList");
    }

    @Override
    protected void initChildElementProcessors()
    {
        // Keeps the processors registered by the superclass before the Columns wrapper is added on
        // top of them.
        super.initChildElementProcessors();
        
        // Only Column children of Columns get a processor here, and every column read is added
        // under the same "Columns" key.
        registerChildElementProcessor(new AbstractDeserializer.WrapperChildElementProcessor("Columns") {
            @Override
            protected void initChildElementProcessors()
            {
                registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<DocumentListColumn>("Column", DocumentListColumn.class) {
                    @Override
                    public void processDeserializedChild(DocumentListColumn child) throws SerializationException
                    {
                        addProp("Columns", child);
                    }
                });
            }
        });
    }

    @Override
    protected DocumentList createDeserializedObject()
    {
        // The property is cast to a raw List, so it must hold the Column children collected above;
        // their element type is not checked here.
        return new DocumentList((List) getProp("Columns"));
    }
}
