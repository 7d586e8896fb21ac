/*
 * Reads a "TestCases" element into a TestCases.Builder. The activeTestCase attribute sets the
 * active test case name, and each "TestCase" child is read by the deserializer registered for
 * TestCase. It sits at the top of this model: it accepts any parent and creates a new builder
 * without using the parent.
 */
package de.dorrevia.mtext.tonic.testcase.serialize.impl;

import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.testcase.TestCases;

public class TestCasesDeserializer extends AbstractBuilderDeserializer<TestCases, TestCases.Builder>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<TestCases>
    {
        @Override
        public TestCasesDeserializer createDeserializer() { return new TestCasesDeserializer(); }
    }

    public TestCasesDeserializer()
    {
        super("TestCases");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);
        mBuilder.setActiveTestCaseName(input.getAttributeValue("activeTestCase"));
    }

    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();

        // No callback is overridden here. TestCaseDeserializer expects a TestCases parent and
        // passes it to TestCase.builder.
        registerChildElementProcessor( new AbstractDeserializer.ChildElementProcessor<>(
            "TestCase", TestCase.class));
    }

    @Override
    protected TestCases.Builder createBuilder(Object parent)
    {
        return new TestCases.Builder();
    }

    @Override
    protected Class<?> getParentObjectClass()
    {
        // No parent class is named, and checkParentObject accepts every parent, null included, so
        // a TestCases element can be read on its own.
        return null;
    }

    @Override
    protected boolean checkParentObject(Object parent)
    {
        return true;
    }
}
