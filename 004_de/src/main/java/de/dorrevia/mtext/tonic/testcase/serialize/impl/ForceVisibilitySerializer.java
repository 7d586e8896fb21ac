/*
 * Writes a ForceVisibility as a "ForceVisibility" element in the tonic dom namespace. Its forced
 * visibility flag and its design mode flag become the boolean attributes "visible" and
 * "designMode". Its position becomes a nested "Position" element. The attribute name "visible"
 * differs from the getter getForceVisible, so any reader has to match the XML name.
 */
package de.dorrevia.mtext.tonic.testcase.serialize.impl;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.testcase.ForceVisibility;

public class ForceVisibilitySerializer extends AbstractSerializer<ForceVisibility>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<ForceVisibility>
    {
        @Override
        public ForceVisibilitySerializer createSerializer()
        {
            return new ForceVisibilitySerializer();
        }
    }

    public ForceVisibilitySerializer()
    {
        super("ForceVisibility");
    }

    @Override
    protected void serializeAttributes(ForceVisibility value, Output output, SerializerContext context)
        throws SerializationException
    {
        super.serializeAttributes(value, output, context);
        // A new BooleanConverter is made for each attribute to turn the flag into text.
        serializeAttribute("visible", new BooleanConverter(), value.getForceVisible(), output);
        serializeAttribute("designMode", new BooleanConverter(), value.getDesignMode(), output);
    }

    @Override
    protected void serializeElements(ForceVisibility value, Output output, SerializerContext context)
        throws SerializationException
    {
        super.serializeElements(value, output, context);
        // The position is written under the explicit name "Position", while its own serializer is
        // constructed with "ForceVisibilityTreePosition".
        serializeElement("Position", value.getPosition(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
