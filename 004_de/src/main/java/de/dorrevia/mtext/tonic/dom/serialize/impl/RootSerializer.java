/*
 * Writes a Root as the "Root" element in the tonic DOM namespace, the counterpart of
 * RootDeserializer. After the inherited attributes come base (through BaseFolderConverter),
 * frozenResourceHash and, only when set, frozen. The elements are the inherited ones,
 * DocumentDescription as CDATA, DocumentDescriptionChanged unless it is FALSE, and then the
 * children.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.serialize.impl.element.AbstractElementSerializer;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.annotations.ContentType;

public class RootSerializer extends AbstractElementSerializer<Root>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<Root>
    {
        @Override
        public RootSerializer createSerializer()
        {
            return new RootSerializer();
        }
    }

    public RootSerializer()
    {
        super("Root");
    }

    @Override
    protected void serializeAttributes(
            Root value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(value, output, context);

        serializeAttribute("base", new BaseFolderConverter(), value.getBase(), output);
        serializeAttribute("frozenResourceHash", value.getFrozenResourceHash(), output);
        // Only a true frozen flag is written, so a root that is not frozen has no frozen attribute
        // at all.
        if( value.isFrozen() )
        {
            serializeAttribute("frozen", new BooleanConverter(), value.isFrozen(), output);
        }
    }

    @Override
    protected void serializeElements(Root value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElements(value, output, context);

        serializeElement("DocumentDescription", value.getDocumentDescription(), output, context, ContentType.CDATA);
        // This compares references against Boolean.FALSE, so both null and TRUE go on to
        // serializeElement. A false produced by autoboxing or Boolean.valueOf is the cached
        // Boolean.FALSE instance, so it is skipped.
        if( value.getDocumentDescriptionChanged() != Boolean.FALSE )
        {
            serializeElement("DocumentDescriptionChanged", new BooleanConverter(), value.getDocumentDescriptionChanged(), output, context);
        }

        serializeChildrenIterable(value.getChildren(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
