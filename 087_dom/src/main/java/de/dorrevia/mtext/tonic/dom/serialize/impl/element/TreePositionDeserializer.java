/*
 * Rebuilds a TreePosition from three attributes: a comma-separated list of positions, an offset
 * and an inclusive flag. deserializeAttributes parses these into fields, and
 * createDeserializedObject then builds the TreePosition from those fields, so the attributes must
 * be read before the object is created. An attribute whose value is null leaves its field as it
 * was; on a fresh deserializer that means positions null, offset 0 and inclusive false.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.element;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.StringTokenizer;

/**
 * Deserializer for tree positions.
 */
public class TreePositionDeserializer extends AbstractDeserializer<TreePosition>
{
    public static class Factory implements DeserializerFactory<TreePosition>
    {
        @Override
        public TreePositionDeserializer createDeserializer()
        {
            return new TreePositionDeserializer();
        }
    } // Factory

    /**
     * These fields carry the parsed values from deserializeAttributes to createDeserializedObject.
     */
    private int[] mPositions;
    private int mOffset;
    private boolean mInclusive;

    public TreePositionDeserializer()
    {
        super("TreePosition");
    }

    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        final String positions = input.getAttributeValue("positions");
        if (positions != null)
        {
            final StringTokenizer tok = new StringTokenizer(positions, ",");
            // The token count sizes the array up front; for "3,0,2" the count is 3 and the array
            // becomes {3, 0, 2}.
            final int len = tok.countTokens();
            mPositions = new int[len];
            for (int i = 0; i < len; i++)
            {
                // A non-numeric token makes Integer.parseInt throw NumberFormatException, which is
                // not wrapped in a SerializationException here.
                mPositions[i] = Integer.parseInt(tok.nextToken());
            }
        }

        final String offset = input.getAttributeValue("offset");
        if (offset != null)
        {
            mOffset = Integer.parseInt(offset);
        }

        final String inclusive = input.getAttributeValue("inclusive");
        if (inclusive != null)
        {
            // Boolean.parseBoolean yields true only for "true", ignoring case; any other text
            // gives false.
            mInclusive = Boolean.parseBoolean(inclusive);
        }
    }

    @Override
    protected TreePosition createDeserializedObject() throws SerializationException
    {
        return new TreePosition(mPositions, mOffset, mInclusive);
    }

}
