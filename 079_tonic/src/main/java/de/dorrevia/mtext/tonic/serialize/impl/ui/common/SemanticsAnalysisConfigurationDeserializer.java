/*
 * Rebuilds a SemanticsAnalysisConfiguration from two wrapped string lists: a Scores wrapper
 * holding Score elements and an Engines wrapper holding Engine elements. Each wrapper processor
 * registers its own inner processor, which adds every decoded string to the matching prop.
 * createDeserializedObject then hands both props to the constructor.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.SemanticsAnalysisConfiguration;

import java.util.List;

/**
 * Deserializes a {@link SemanticsAnalysisConfiguration}.
 */
public class SemanticsAnalysisConfigurationDeserializer
        extends AbstractPropDeserializer<SemanticsAnalysisConfiguration> {
  @SuppressWarnings("UnusedDeclaration")
  public static class Factory implements DeserializerFactory<SemanticsAnalysisConfiguration> {
    public SemanticsAnalysisConfigurationDeserializer createDeserializer() {
      return new SemanticsAnalysisConfigurationDeserializer();
    }
  }

  public SemanticsAnalysisConfigurationDeserializer() {
    super("SemanticsAnalysisConfiguration");
  }

  @Override
  protected void initChildElementProcessors() {
    super.initChildElementProcessors();

    // The wrapper processor matches only the outer Scores element, and its inner processor handles
    // the Score entries inside it. Each entry adds one more string, so three Score elements give
    // three strings under Scores.
    registerChildElementProcessor(new WrapperChildElementProcessor("Scores") {
      protected void initChildElementProcessors() {
        registerChildElementProcessor(new ChildElementProcessor<String>("Score", String.class) {
          @Override
          public void processDeserializedChild(String score) throws SerializationException {
            addProp("Scores", score);
          }
        });
      }
    });
    registerChildElementProcessor(new WrapperChildElementProcessor("Engines") {
      protected void initChildElementProcessors() {
        registerChildElementProcessor(new ChildElementProcessor<String>("Engine", String.class) {
          @Override
          public void processDeserializedChild(String className) throws SerializationException {
            addProp("Engines", className);
          }
        });
      }
    });
  }

  @Override
  protected SemanticsAnalysisConfiguration createDeserializedObject() {
    // If a wrapper is missing from the input, its prop is never added to, and the constructor gets
    // whatever getProp yields for it. The serializer skips a wrapper whenever hasScores or
    // hasEngines is false, so this case comes up in normal use.
    return new SemanticsAnalysisConfiguration((List<String>) getProp("Scores"),
            (List<String>) getProp("Engines"));
  }
}
