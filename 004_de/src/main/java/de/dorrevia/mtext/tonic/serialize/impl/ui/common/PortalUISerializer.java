/*
 * Writes a PortalUI as a "PortalUI" element in the UI namespace: a version attribute, then the
 * toolbar and document-list sections as child elements. Attribute writing and element writing each
 * call the superclass first.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.PortalUI;

public class PortalUISerializer extends AbstractSerializer<PortalUI>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<PortalUI>
    {
        @Override
        public PortalUISerializer createSerializer()
        {
            return new PortalUISerializer();
        }
    }

    public PortalUISerializer()
    {
        super("PortalUI");
    }

    @Override
    protected void serializeAttributes(PortalUI value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(value, output, context);
        
        // Unlike the visible flags in this package, version is written without any condition,
        // converted by IntegerConverter.
        serializeAttribute("version", new IntegerConverter(), value.getVersion(), output);
    }

    @Override
    protected void serializeElements(PortalUI value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElements(value, output, context);
        
        // Toolbars is always written before DocumentList, so both sections appear in this fixed
        // order in the output.
        serializeElement("Toolbars", value.getToolbars(), output, context);
        serializeElement("DocumentList", value.getDocumentList(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:ui";
    }
}
