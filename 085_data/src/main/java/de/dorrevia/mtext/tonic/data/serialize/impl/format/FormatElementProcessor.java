/*
 * Picks the format class to deserialize for a child element from the data type held by the parent
 * deserializer. That parent is either a data-node definition deserializer or a subtype-formats
 * deserializer. Each of the four known data types maps to its own format class. Any other case
 * falls back to the superclass's key, which was built from AbstractValueFormat.class.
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

/**
 * Chooses the format class to deserialize by the data type of the parent deserializer.
 */
public class FormatElementProcessor
    extends AbstractDeserializer.ChildElementProcessor<AbstractValueFormat> {
  /**
   * This is the deserializer that owns the element being processed. It is read each time
   * getDeserializerKey runs, so its data type must already be known by then.
   */
  private AbstractDeserializer mParentDeserializer;

  public FormatElementProcessor(String elementName,
      AbstractDeserializer parentDeserializer) {
    super(elementName, AbstractValueFormat.class);
    mParentDeserializer = parentDeserializer;
  }

  @Override
  protected Class getDeserializerKey() {
    // The data type stays null when the parent is neither of the two supported deserializer types.
    DataType dataType = null;
    if(mParentDeserializer instanceof AbstractDataNodeDefDeserializer) {
      dataType = ((AbstractDataNodeDefDeserializer)mParentDeserializer).getDataType();
    } else if(mParentDeserializer instanceof DataNodeSubtypeFormatsDeserializer) {
      dataType = ((DataNodeSubtypeFormatsDeserializer)mParentDeserializer).getDataType();
    }

    // For example, a definition parent with data type NUMBER returns NumberValueFormat.class. A
    // data type outside the four cases has no default branch, so it drops through to the
    // superclass key.
    if(dataType != null) {
      switch(dataType) {
        case BOOLEAN:
          return BooleanValueFormat.class;
        case NUMBER:
          return NumberValueFormat.class;
        case DATETIME:
          return DateValueFormat.class;
        case TEXT:
          return TextValueFormat.class;
      }
    }

    return super.getDeserializerKey();
  }
}
