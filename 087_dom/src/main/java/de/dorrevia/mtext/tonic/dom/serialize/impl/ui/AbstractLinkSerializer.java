/*
 * Writes the attributes that every link element shares, on top of those from
 * GuideContributionSerializer. Concrete link serializers reach it through super and then add their
 * own attributes. AbstractLinkDeserializer reads these back under the same names.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.ui;

import de.dorrevia.mtext.tonic.dom.ui.AbstractLink;
import de.dorrevia.mtext.tonic.dom.ui.ExecutionStrategyConverter;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public abstract class AbstractLinkSerializer<T extends AbstractLink> extends GuideContributionSerializer<T> {

  protected AbstractLinkSerializer(String serializedClassName) {
    super(serializedClassName);
  }

  @Override
  protected void serializeAttributes(T value, Output output, SerializerContext context) throws SerializationException {
    super.serializeAttributes(value, output, context);

    // Only a true flag is written; false is expressed by leaving the attribute out.
    if (value.isMandatory()) {
      serializeAttribute("mandatory", new BooleanConverter(), value.isMandatory(), output);
    }

    // runOnOpen is written every time, whatever strategy the link holds.
    serializeAttribute("runOnOpen", new ExecutionStrategyConverter(), value.getRunOnOpen(), output);
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }
}
