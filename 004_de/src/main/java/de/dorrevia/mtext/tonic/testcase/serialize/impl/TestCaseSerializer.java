/*
 * Writes a TestCase as a "TestCase" element in the tonic dom namespace. Name and
 * includeInRegressionTool become attributes. The root, the data source properties and the force
 * visibilities follow as child elements in that order. TestCaseDeserializer reads this same layout
 * back.
 */
package de.dorrevia.mtext.tonic.testcase.serialize.impl;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.testcase.TestCase;

public class TestCaseSerializer extends AbstractSerializer<TestCase>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<TestCase>
    {
        @Override
        public TestCaseSerializer createSerializer()
        {
            return new TestCaseSerializer();
        }
    }

    public TestCaseSerializer()
    {
        super("TestCase");
    }

    @Override
    protected void serializeAttributes(TestCase value, Output output, SerializerContext context)
        throws SerializationException
    {
        super.serializeAttributes(value, output, context);
        serializeAttribute("name", value.getName(), output);
        // BooleanConverter writes the flag as text, and TestCaseDeserializer deconverts the same
        // attribute name.
        serializeAttribute("includeInRegressionTool", new BooleanConverter(), value.isIncludeInRegressionTool(), output);
    }

    @Override
    protected void serializeElements(TestCase value, Output output, SerializerContext context)
        throws SerializationException
    {
        super.serializeElements(value, output, context);
        serializeElement("Root", value.getRoot(), output, context);
        serializeElement("DataSourceProperties", value.getDataSourceProperties(), output, context);
        // "ForceVisibilities" must match the wrapper name TestCaseDeserializer expects around
        // ForceVisibility elements, so keep the two in step.
        serializeIterable("ForceVisibilities", value.getForceVisibilities(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
