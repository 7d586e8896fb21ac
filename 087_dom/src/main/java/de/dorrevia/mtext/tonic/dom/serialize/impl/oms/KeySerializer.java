/*
 * Writes a Key as a "Key" element. The OMS logic base adds its ForEach, and this class adds the
 * "scope" and "ignoreWhenEmpty" attributes and writes the name and expression as "Name" and
 * "Expression" Script elements. Of the two forms KeyDeserializer accepts, only the element form is
 * written.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.oms;

import de.dorrevia.mtext.tonic.dom.oms.Key;
import de.dorrevia.mtext.tonic.dom.oms.KeyScopeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class KeySerializer extends AbstractOmsLogicElementSerializer<Key>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<Key>
    {
        @Override
        public KeySerializer createSerializer()
        {
            return new KeySerializer();
        }
    }

    public KeySerializer()
    {
        super("Key");
    }

    @Override
    protected void serializeAttributes(Key object, Output serializer, SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(object, serializer, context);
        serializeAttribute("scope", new KeyScopeConverter(), object.getScope(), serializer);
        // The cast to the raw Converter type turns off the generic check between BooleanConverter
        // and the value returned by getIgnoreWhenEmpty.
        serializeAttribute("ignoreWhenEmpty", (Converter) new BooleanConverter(), object.getIgnoreWhenEmpty(), serializer);
    }

    @Override
    protected void serializeElements(Key object, Output serializer, SerializerContext context) throws SerializationException
    {
        super.serializeElements(object, serializer, context);
        // Name is written before Expression, and both follow the ForEach written by the base
        // class.
        serializeElement("Name", object.getNameScript(), serializer, context);
        serializeElement("Expression", object.getExpressionScript(), serializer, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
