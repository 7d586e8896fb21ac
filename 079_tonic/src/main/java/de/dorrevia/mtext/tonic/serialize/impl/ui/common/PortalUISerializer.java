/*
 * Writes a PortalUI in the shared UI namespace: a version attribute, then a Toolbars element and a
 * DocumentList element after the inherited elements. The element and attribute names mirror the
 * ones PortalUIDeserializer registers, so the output reads back into the same three constructor
 * values.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.PortalUI;

/**
 * Serializes PortalUI instances.
 */
public class PortalUISerializer extends AbstractSerializer<PortalUI> {

    public static class Factory implements AbstractSerializer.SerializerFactory<PortalUI> {

        public PortalUISerializer createSerializer() {
            return new PortalUISerializer();
        }
    }

    public PortalUISerializer() {
        super("PortalUI");
    }

    @Override
    protected void serializeAttributes(PortalUI portalUI, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(portalUI, output, context);
        // The version is boxed to an Integer before IntegerConverter turns it into attribute text.
        serializeAttribute("version", (Converter)new IntegerConverter(), Integer.valueOf(portalUI.getVersion()), output);
    }

    @Override
    protected void serializeElements(PortalUI portalUI, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(portalUI, output, context);

        // Toolbars is written before DocumentList. The names "Toolbars" and "DocumentList" must
        // match the processors in PortalUIDeserializer.
        serializeElement("Toolbars", portalUI.getToolbars(), output, context);
        serializeElement("DocumentList", portalUI.getDocumentList(), output, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:ui";
    }
}
