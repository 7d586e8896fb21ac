/*
 * Writes a GuideFolder as a "Folder" element. The inherited steps write id, title, parentId, hint
 * and VisibleIf, and then each item becomes a child element.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.ui;

import de.dorrevia.mtext.tonic.dom.ui.GuideFolder;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class GuideFolderSerializer extends GuideContributionSerializer<GuideFolder>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<GuideFolder>
    {
        @Override
        public GuideFolderSerializer createSerializer()
        {
            return new GuideFolderSerializer();
        }
    }

    public GuideFolderSerializer()
    {
        super("Folder");
    }

    @Override
    protected void serializeElements(GuideFolder value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElements(value, output, context);

        // Items come after VisibleIf; on reading, only ActionLink, ContentLink and Folder children
        // are put back into Items.
        serializeChildrenIterable(value.getItems(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
