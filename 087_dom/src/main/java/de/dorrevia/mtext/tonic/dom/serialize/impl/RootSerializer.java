/*
 * Writes a Root as a Root element in the dom namespace. After the inherited attributes come base
 * (through BaseFolderConverter), frozenResourceHash, and frozen for frozen roots only. The child
 * elements are the description as CDATA, the changed flag unless it is Boolean.FALSE, and then one
 * element for each child of the root. RootDeserializer reads the same names back.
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

public class RootSerializer extends AbstractElementSerializer<Root> {

    public static class Factory implements AbstractSerializer.SerializerFactory<Root> {
        public RootSerializer createSerializer() {
            return new RootSerializer();
        }
    }

    public RootSerializer() {
        super("Root");
    }

    @Override
    protected void serializeAttributes(Root root, Output out, SerializerContext serContext) throws SerializationException {
        super.serializeAttributes(root, out, serContext);
        serializeAttribute("base", new BaseFolderConverter(), root.getBase(), out);
        serializeAttribute("frozenResourceHash", root.getFrozenResourceHash(), out);
        // A false value is never written, so a reader sees no frozen attribute at all for an
        // unfrozen root.
        if (root.isFrozen()) {
            serializeAttribute("frozen", new BooleanConverter(), root.isFrozen(), out);
        }
    }

    @Override
    protected void serializeElements(Root root, Output out, SerializerContext serContext) throws SerializationException {
        super.serializeElements(root, out, serContext);

        // Writing the description as CDATA lets it hold markup characters as plain text.
        serializeElement("DocumentDescription", root.getDocumentDescription(), out, serContext, ContentType.CDATA);

        // The flag is left out only when the getter returns Boolean.FALSE; any other value is
        // written through BooleanConverter, which RootDeserializer also uses to read it.
        if (root.getDocumentDescriptionChanged() != Boolean.FALSE) {
            serializeElement("DocumentDescriptionChanged", new BooleanConverter(), root.getDocumentDescriptionChanged(), out, serContext);
        }

        serializeChildrenIterable(root.getChildren(), out, serContext);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
