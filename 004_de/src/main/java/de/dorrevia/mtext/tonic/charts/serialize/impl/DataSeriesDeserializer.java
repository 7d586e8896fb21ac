/*
 * Rebuilds a DataSeries from its serialized form. The "name" attribute is stored as the "Name"
 * property. Each child element of the four data row kinds is deserialized and added to the "Data"
 * property. createDeserializedObject then builds the DataSeries from these two properties. The
 * nested Factory creates a deserializer on demand.
 */
package de.dorrevia.mtext.tonic.charts.serialize.impl;

import de.dorrevia.mtext.tonic.charts.DataSeries;
import de.dorrevia.mtext.tonic.charts.DateDataRow;
import de.dorrevia.mtext.tonic.charts.DynamicDataRow;
import de.dorrevia.mtext.tonic.charts.NumberDataRow;
import de.dorrevia.mtext.tonic.charts.StringDataRow;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer for {@link DataSeries}.
 */
public class DataSeriesDeserializer extends AbstractPropDeserializer<DataSeries> {

  /**
   * Factory for {@link DataSeriesDeserializer}.
   */
  public static class Factory implements DeserializerFactory<DataSeries> {

    @Override
    public DataSeriesDeserializer createDeserializer() {
      // Returns a new deserializer on every call instead of sharing one, so properties collected
      // while reading one series stay with that instance.
      return new DataSeriesDeserializer();
    }

  }

  /**
   * Creates the object.
   */
  public DataSeriesDeserializer() {
    super("DataSeries");
  }

  /** {@inheritDoc} */
  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
    super.deserializeAttributes(input, context);
    setProp("Name", new LocalizableConverter().deconvert("name", input));
  }

  @Override
  protected void initChildElementProcessors() {
    // The parent's processors are registered before the four row handlers below.
    super.initChildElementProcessors();

    // <DateDataRow>
    registerChildElementProcessor(new ChildElementProcessor<DateDataRow>("DateDataRow",
        DateDataRow.class) {
      @Override
      public void processDeserializedChild(DateDataRow child) throws SerializationException {
        // All four row kinds add to the same "Data" property, so rows of different types end up
        // together in one collection and are not grouped by kind.
        addProp("Data", child);
      }
    });

    // <DynamicDataRow>
    registerChildElementProcessor(new ChildElementProcessor<DynamicDataRow>("DynamicDataRow",
        DynamicDataRow.class) {
      @Override
      public void processDeserializedChild(DynamicDataRow child) throws SerializationException {
        // Goes through the same addProp call as the other kinds, so a dynamic row counts as one
        // more entry in "Data".
        addProp("Data", child);
      }
    });

    // <NumberDataRow>
    registerChildElementProcessor(new ChildElementProcessor<NumberDataRow>("NumberDataRow",
        NumberDataRow.class) {
      @Override
      public void processDeserializedChild(NumberDataRow child) throws SerializationException {
        addProp("Data", child);
      }
    });

    // <StringDataRow>
    registerChildElementProcessor(new ChildElementProcessor<StringDataRow>("StringDataRow",
        StringDataRow.class) {
      @Override
      public void processDeserializedChild(StringDataRow child) throws SerializationException {
        addProp("Data", child);
      }
    });

  }

  @Override
  protected DataSeries createDeserializedObject() {
    // The property keys "Name" and "Data" used here must match the ones written by setProp and
    // addProp above.
    return new DataSeries(
        (Localizable) getProp("Name"),
        (Iterable) getProp("Data"));
  }

}
