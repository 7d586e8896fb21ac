/*
 * Writes the elements of a static data row. The inherited data row elements come first, then the
 * row's labels as a "Labels" element, all placed in the charts namespace.
 */
package de.dorrevia.mtext.tonic.charts.serialize.impl;

import de.dorrevia.mtext.tonic.charts.AbstractStaticDataRow;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Abstract serializer for {@link AbstractStaticDataRow}.
 */
public abstract class AbstractStaticDataRowSerializer<T extends AbstractStaticDataRow> extends
    AbstractDataRowSerializer<T> {

  /**
   * Creates the object.
   */
  protected AbstractStaticDataRowSerializer(String serializedClassName) {
    super(serializedClassName);
  }

  /** {@inheritDoc} */
  @Override
  protected void serializeElements(T value, Output output, SerializerContext context) throws SerializationException {
    // Calling the parent first fixes the output order, with the inherited elements ahead of the
    // labels.
    super.serializeElements(value, output, context);

    // <Labels>
    serializeIterable("Labels", value.getLabels(), output, context);
  }

  @Override
  protected String getNamespace() {
    // Subclasses that do not override this method write their elements into this namespace.
    return "urn:dorrevia:mtext:tonic:charts";
  }
}
