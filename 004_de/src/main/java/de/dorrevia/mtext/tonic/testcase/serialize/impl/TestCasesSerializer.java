/*
 * Writes a TestCases collection as a "TestCases" element in the tonic dom namespace. The active
 * test case name becomes the activeTestCase attribute, and each test case becomes a child written
 * by the serializer registered for TestCase. TestCasesDeserializer reads the same shape.
 */
package de.dorrevia.mtext.tonic.testcase.serialize.impl;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.testcase.TestCases;

public class TestCasesSerializer extends AbstractSerializer<TestCases>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<TestCases>
    {
        @Override
        public TestCasesSerializer createSerializer()
        {
            return new TestCasesSerializer();
        }
    }

    public TestCasesSerializer()
    {
        super("TestCases");
    }

    @Override
    protected void serializeAttributes(TestCases value, Output output, SerializerContext context)
        throws SerializationException
    {
        super.serializeAttributes(value, output, context);
        serializeAttribute("activeTestCase", value.getActiveTestCaseName(), output);
    }

    @Override
    protected void serializeElements(TestCases value, Output output, SerializerContext context)
        throws SerializationException
    {
        super.serializeElements(value, output, context);
        // Test cases are written as children of TestCases with no named wrapper. This matches the
        // "TestCase" processor that TestCasesDeserializer registers on the TestCases element
        // itself.
        serializeChildrenIterable(value.getTestCases(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
