/*
 * Reads the attributes that all link elements share. After the guide contribution attributes, it
 * stores the mandatory flag and the run-on-open execution strategy as props, which the concrete
 * link deserializers then pass to their constructors.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.ui;

import de.dorrevia.mtext.tonic.dom.ui.AbstractLink;
import de.dorrevia.mtext.tonic.dom.ui.ExecutionStrategyConverter;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public abstract class AbstractLinkDeserializer<T extends AbstractLink> extends GuideContributionDeserializer<T> {

  protected AbstractLinkDeserializer(String serializedClassName) {
    super(serializedClassName);
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context)
      throws SerializationException {
    // Runs first so the base class records its props before the link props are added.
    super.deserializeAttributes(input, context);

    // The serializer writes mandatory only when it is true, so a missing attribute here belongs to
    // a link that is not mandatory.
    setProp("Mandatory", new BooleanConverter().deconvert(input.getAttributeValue("mandatory")));
    setProp("RunOnOpen", new ExecutionStrategyConverter().deconvert(input.getAttributeValue("runOnOpen")));
  }
}
