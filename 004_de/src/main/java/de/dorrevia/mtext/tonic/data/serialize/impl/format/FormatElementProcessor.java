/*
 * Child element processor that picks the concrete value format class for a format element from the
 * data type of the deserializer that owns it. The constructor stores that parent. When the parent
 * is an AbstractDataNodeDefDeserializer or a DataNodeSubtypeFormatsDeserializer,
 * getDeserializerKey asks it for its data type and maps TEXT, NUMBER, DATETIME and BOOLEAN to
 * their format classes. Every other case falls back to the superclass key.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.format;

import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.BooleanValueFormat;
import de.dorrevia.mtext.tonic.data.format.DateValueFormat;
import de.dorrevia.mtext.tonic.data.format.NumberValueFormat;
import de.dorrevia.mtext.tonic.data.format.TextValueFormat;
import de.dorrevia.mtext.tonic.data.serialize.impl.AbstractDataNodeDefDeserializer;
import de.dorrevia.mtext.tonic.data.serialize.impl.DataNodeSubtypeFormatsDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class FormatElementProcessor extends AbstractDeserializer.ChildElementProcessor<AbstractValueFormat>
{
    /**
     * The parent is set once in the constructor and queried on each lookup, so the data type is
     * read when an element is processed, not at construction.
     */
    private AbstractDeserializer mParentDeserializer;

    @Override
    protected Class getDeserializerKey()
    {
        // dataType stays null for a parent of any other type, which leads straight to the
        // fallback.
        DataType dataType = null;

        if (mParentDeserializer instanceof AbstractDataNodeDefDeserializer)
        {
            dataType = ((AbstractDataNodeDefDeserializer)mParentDeserializer).getDataType();
        }
        else if (mParentDeserializer instanceof DataNodeSubtypeFormatsDeserializer)
        {
            dataType = ((DataNodeSubtypeFormatsDeserializer)mParentDeserializer).getDataType();
        }

        if (dataType != null)
        {
            // For example, a parent that reports DATETIME yields DateValueFormat.class, so the
            // element is deserialized as a date format. A data type not listed here leaves the
            // switch without returning.
            switch (dataType)
            {
                case TEXT:
                    return TextValueFormat.class;
                case NUMBER:
                    return NumberValueFormat.class;
                case DATETIME:
                    return DateValueFormat.class;
                case BOOLEAN:
                    return BooleanValueFormat.class;
            }
        }

        // This line is reached for a null data type, for parents of other types, and for data
        // types the switch does not list.
        return super.getDeserializerKey ();
    }

    public FormatElementProcessor (final String elementName, final AbstractDeserializer parentDeserializer)
    {
        // The declared child class is the abstract base, and the concrete class is chosen later by
        // getDeserializerKey.
        super (elementName, AbstractValueFormat.class);
        mParentDeserializer = parentDeserializer;
    }
}
