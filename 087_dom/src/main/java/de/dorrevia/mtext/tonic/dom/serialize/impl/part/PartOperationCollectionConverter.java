/*
 * Turns a sequence of PartOperation enum constants into a comma-separated list of their names and
 * parses such a list back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.ArrayList;

/**
 * A {@link Converter} for converting a collection of {@link PartOperation part operations} to and from a comma separated {@link String}.
 */
public class PartOperationCollectionConverter implements Converter<Iterable<PartOperation>>
{
    @Override
    public String convert(Iterable<PartOperation> partOperations) throws SerializationException
    {
        StringBuilder result = new StringBuilder();
        for (PartOperation partOperation : partOperations)
        {
            // A comma goes before every value except the first. Constants A and B give "A,B", and
            // an empty iterable gives "".
            if (result.length() > 0)
            {
                result.append(",");
            }
            result.append(partOperation.name());
        }
        return result.toString();
    }

    @Override
    public Iterable<PartOperation> deconvert(String partOperationsString) throws SerializationException
    {
        // pos marks where the next value starts, and each loop pass consumes one value plus the
        // comma after it.
        int pos = 0;
        ArrayList<PartOperation> result = new ArrayList<PartOperation>();
        // A null string yields an empty list, and so does "", because the loop never runs.
        if (partOperationsString != null)
        {
            while (pos < partOperationsString.length())
            {
                int next = partOperationsString.indexOf(',', pos);
                String value;
                // For "A,B": the first pass finds the comma at 1, takes "A" and sets pos to 2. The
                // second pass finds no comma, takes "B", sets pos to 3 and ends the loop. A
                // trailing comma as in "A," ends the loop cleanly, but ",A" or "A,,B" produces "",
                // which valueOf rejects.
                if (next > -1)
                {
                    value = partOperationsString.substring(pos, next);
                    pos = next + 1;
                }
                else
                {
                    value = partOperationsString.substring(pos);
                    pos = partOperationsString.length();
                }
                try
                {
                    // valueOf needs the exact constant name with no trimming, so "A, B" fails on "
                    // B".
                    result.add(PartOperation.valueOf(value));
                }
                catch (IllegalArgumentException e)
                {
                    // Only the offending text is reported; the IllegalArgumentException is not
                    // attached as a cause.
                    throw new SerializationException("Invalid part operation value '" + value + "'");
                }
            }
        }
        return result;
    }
}
