/*
 * Reads a SemanticsAnalysisConfiguration element by collecting two string lists and building the
 * object once all children are read. Score strings nested in a Scores wrapper are stored under the
 * "Scores" property, and Engine strings in an Engines wrapper under "Engines".
 * createDeserializedObject passes both to the constructor in that order. The wrapper and child
 * names match those written by SemanticsAnalysisConfigurationSerializer.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.SemanticsAnalysisConfiguration;

import java.util.List;

/**
 * Deserializer for {@link SemanticsAnalysisConfiguration} objects.
 */
public class SemanticsAnalysisConfigurationDeserializer extends AbstractPropDeserializer<SemanticsAnalysisConfiguration>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<SemanticsAnalysisConfiguration>
    {
        @Override
        public SemanticsAnalysisConfigurationDeserializer createDeserializer()
        {
            return new SemanticsAnalysisConfigurationDeserializer();
        }
    }

    public SemanticsAnalysisConfigurationDeserializer()
    {
        super("SemanticsAnalysisConfiguration");
    }

    @Override
    protected void initChildElementProcessors()
    {
        // Superclass processors are registered first, then one wrapper processor for each list.
        super.initChildElementProcessors();
        
        // Each Score child is read as a String and added under "Scores"; no other child name
        // inside this wrapper gets a processor here.
        registerChildElementProcessor(new AbstractDeserializer.WrapperChildElementProcessor("Scores") {
            @Override
            protected void initChildElementProcessors()
            {
                registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<String>("Score", String.class) {
                    @Override
                    public void processDeserializedChild(String child) throws SerializationException
                    {
                        addProp("Scores", child);
                    }
                });
            }
        });
        // Engines works like Scores but fills the separate "Engines" property, so values from the
        // two wrappers never end up in the same list.
        registerChildElementProcessor(new AbstractDeserializer.WrapperChildElementProcessor("Engines") {
            @Override
            protected void initChildElementProcessors()
            {
                registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<String>("Engine", String.class) {
                    @Override
                    public void processDeserializedChild(String child) throws SerializationException
                    {
                        addProp("Engines", child);
                    }
                });
            }
        });
    }

    @Override
    protected SemanticsAnalysisConfiguration createDeserializedObject()
    {
        // Argument order matters: Scores come first and Engines second, and swapping the getProp
        // calls would swap the two lists in the result.
        return new SemanticsAnalysisConfiguration((List) getProp("Scores"), (List) getProp("Engines"));
    }
}
