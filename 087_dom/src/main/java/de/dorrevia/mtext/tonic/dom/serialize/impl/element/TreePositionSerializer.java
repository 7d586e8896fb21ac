/*
 * Writes a TreePosition as a "TreePosition" element with three attributes, positions, offset and
 * inclusive, in the form TreePositionDeserializer parses. The positions become a comma-joined
 * list, and the other two values use their standard string forms.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.element;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for tree positions.
 */
public class TreePositionSerializer extends AbstractSerializer<TreePosition>
{
    public static class Factory implements SerializerFactory<TreePosition>
    {
        @Override
        public TreePositionSerializer createSerializer()
        {
            return new TreePositionSerializer();
        }
    } // Factory

    public TreePositionSerializer()
    {
        super("TreePosition");
    }

    @Override
    protected void serializeAttributes(TreePosition obj, Output output, SerializerContext context) throws SerializationException
    {
        // Commas go only between entries, so positions 3, 0 and 2 give "3,0,2", and a length of
        // zero gives an empty string.
        final StringBuilder positions = new StringBuilder();
        for (int i = 0; i < obj.length(); i++)
        {
            if (i > 0)
            {
                positions.append(',');
            }
            positions.append(obj.getPosition(i));
        }
        output.writeAttribute("positions", positions.toString());
        // Offset and inclusive are always written: an offset of 5 becomes "5", and inclusive
        // becomes "true" or "false".
        output.writeAttribute("offset", Integer.toString(obj.getOffset()));
        output.writeAttribute("inclusive", Boolean.toString(obj.isInclusive()));
    }

}
