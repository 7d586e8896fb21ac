/*
 * Reads a ResponsiveLayouts element back into a ResponsiveLayouts object through its builder. The
 * inherited deserialize creates the builder with createBuilder, pushes the instance being built as
 * the current parent, and runs the superclass processing. Each ResponsiveLayout child element is
 * then handed to the registered processor, which adds it to the builder. createDeserializedObject
 * finally calls build.
 */
package de.dorrevia.mtext.tonic.responsive.serialize.impl;

import de.dorrevia.mtext.tonic.responsive.ResponsiveLayout;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayouts;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ResponsiveLayoutsDeserializer
        extends AbstractBuilderDeserializer<ResponsiveLayouts, ResponsiveLayouts.Builder>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<ResponsiveLayouts>
    {
        public ResponsiveLayoutsDeserializer createDeserializer()
        {
            // Each call returns a new deserializer, so the mBuilder field that deserialize
            // overwrites is not shared with deserializers from earlier calls.
            return new ResponsiveLayoutsDeserializer();
        }
    }

    public ResponsiveLayoutsDeserializer()
    {
        super("ResponsiveLayouts");
    }

    protected void initChildElementProcessors()
    {
        // Keeps whatever processors the superclass registers before adding this element's own.
        super.initChildElementProcessors();

        registerChildElementProcessor(new ChildElementProcessor<ResponsiveLayout>("ResponsiveLayout", ResponsiveLayout.class)
        {
            public void processDeserializedChild(ResponsiveLayout child) throws SerializationException
            {
                // mBuilder was set by deserialize before any child is processed, so each layout
                // lands in the builder of the enclosing ResponsiveLayouts.
                mBuilder.addLayout(child);
            }
        });
    }

    protected ResponsiveLayouts.Builder createBuilder(Object parent)
    {
        return ResponsiveLayouts.builder();
    }

    protected Class<?> getParentObjectClass()
    {
        // The value only appears in the mismatch error message, which cannot occur here because
        // checkParentObject accepts everything.
        return null;
    }

    protected boolean checkParentObject(Object parent)
    {
        // Any parent object is accepted, and the check is skipped entirely when there is no
        // parent, so this element may appear at top level or nested anywhere.
        return true;
    }
}
