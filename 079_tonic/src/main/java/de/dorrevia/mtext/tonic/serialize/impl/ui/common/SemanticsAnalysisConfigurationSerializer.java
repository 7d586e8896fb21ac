/*
 * Writes a SemanticsAnalysisConfiguration as up to two wrapped lists, Scores with Score entries
 * and Engines with Engine entries. Both come after whatever elements the base serializer writes,
 * in the tonic ui namespace.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.SemanticsAnalysisConfiguration;

/**
 * Serializes a {@link SemanticsAnalysisConfiguration}.
 */
public class SemanticsAnalysisConfigurationSerializer extends AbstractSerializer<SemanticsAnalysisConfiguration> {
  @SuppressWarnings("UnusedDeclaration")
  public static class Factory implements SerializerFactory<SemanticsAnalysisConfiguration> {
    public SemanticsAnalysisConfigurationSerializer createSerializer() {
      return new SemanticsAnalysisConfigurationSerializer();
    }
  }

  public SemanticsAnalysisConfigurationSerializer() {
    super("SemanticsAnalysisConfiguration");
  }

  @Override
  protected void serializeElements(SemanticsAnalysisConfiguration semanticsAnalysisConfiguration, Output output,
                                   SerializerContext context) throws SerializationException {
    super.serializeElements(semanticsAnalysisConfiguration, output, context);

    // The Scores wrapper is written only when hasScores is true. A configuration without scores
    // therefore produces no Scores element, and the deserializer adds nothing to its Scores prop.
    if (semanticsAnalysisConfiguration.hasScores()) {
      serializeList("Scores", "Score", null, semanticsAnalysisConfiguration.getScores(), output, context);
    }
    // Engines follows the same rule through hasEngines and is always written after Scores.
    if (semanticsAnalysisConfiguration.hasEngines()) {
      serializeList("Engines", "Engine", null, semanticsAnalysisConfiguration.getEngines(), output, context);
    }
  }

  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:ui";
  }
}
