/*
 * Writes OptionalContainerStyleVariant objects under that element name in a fixed tonic DOM
 * namespace, leaving the property output to AbstractStyleVariantSerializer. The Factory returns a
 * new serializer on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.OptionalContainerStyleVariant;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class OptionalContainerStyleVariantSerializer
            extends AbstractStyleVariantSerializer<OptionalContainerStyleVariant>
    {

//    -----------------------------------------------------------------------------------------------

        
//    ---    Factory                     ----------------------------------------------------------

    public static class Factory
            implements AbstractSerializer.SerializerFactory<OptionalContainerStyleVariant>
        {

        public OptionalContainerStyleVariantSerializer createSerializer()
            {
            return new OptionalContainerStyleVariantSerializer();
            }

        }


//    ---    Construction                ----------------------------------------------------------

    public OptionalContainerStyleVariantSerializer()
            {
            // Matches the element name the variant deserializer registers.
            super("OptionalContainerStyleVariant");
            }

    protected String getNamespace()
            {
            // A constant URN, so every instance reports the same namespace to the base class.
            return "urn:dorrevia:mtext:tonic:dom";
            }

    }
