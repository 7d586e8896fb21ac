/*
 * Writes a SemanticsAnalysisConfiguration as an element in the UI namespace, holding its scores
 * and engines as two wrapped string lists. This is the form its deserializer reads back.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.SemanticsAnalysisConfiguration;

public class SemanticsAnalysisConfigurationSerializer extends AbstractSerializer<SemanticsAnalysisConfiguration>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<SemanticsAnalysisConfiguration>
    {
        @Override
        public SemanticsAnalysisConfigurationSerializer createSerializer()
        {
            return new SemanticsAnalysisConfigurationSerializer();
        }
    }

    public SemanticsAnalysisConfigurationSerializer()
    {
        super("SemanticsAnalysisConfiguration");
    }

    @Override
    protected void serializeElements(SemanticsAnalysisConfiguration value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElements(value, output, context);
        
        // Each list is written only when its has-method is true, so either wrapper may be missing;
        // when both appear, Scores comes before Engines.
        if (value.hasScores())
            serializeList("Scores", "Score", null, value.getScores(), output, context);
        if (value.hasEngines())
            serializeList("Engines", "Engine", null, value.getEngines(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        // Same namespace as the other UI serializers in this package.
        return "urn:dorrevia:mtext:tonic:ui";
    }
}
