/*
 * Rebuilds the package's own StackTraceElement resource from four attributes: declaringClass,
 * methodName, fileName and lineNumber. The first three are stored as strings, and the line number
 * is stored through IntegerConverter. All four are then passed to the constructor.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.StackTraceElement;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * The imported StackTraceElement shadows java.lang.StackTraceElement throughout this file, so both
 * the type parameter and the object built are the resource type.
 */
public class StackTraceElementDeserializer extends AbstractPropDeserializer<StackTraceElement>
{
    public static class Factory implements DeserializerFactory<StackTraceElement>
    {
        @Override
        public StackTraceElementDeserializer createDeserializer()
        {
            return new StackTraceElementDeserializer();
        }
    }
    
    public StackTraceElementDeserializer()
    {
        super("StackTraceElement");
    }
    
    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);
        
        setProp("DeclaringClass", input.getAttributeValue("declaringClass"));
        setProp("MethodName", input.getAttributeValue("methodName"));
        setProp("FileName", input.getAttributeValue("fileName"));
        // lineNumber is the only converted value; its prop holds the result of
        // IntegerConverter.deconvert.
        setProp("LineNumber", new IntegerConverter().deconvert(input.getAttributeValue("lineNumber")));
    }
    
    @Override
    protected StackTraceElement createDeserializedObject()
    {
        // The keys must match the ones set in deserializeAttributes exactly, because getProp looks
        // them up by string.
        return new StackTraceElement(getProp("DeclaringClass"), getProp("MethodName"), getProp("FileName"), getProp("LineNumber"));
    }
}
