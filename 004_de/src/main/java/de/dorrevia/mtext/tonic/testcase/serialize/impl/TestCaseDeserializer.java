/*
 * Reads a "TestCase" element back into a TestCase by filling a TestCase.Builder. The name and
 * includeInRegressionTool attributes are read first. Child processors then hand the Root, the
 * DataSourceProperties and each ForceVisibility found inside a ForceVisibilities wrapper to the
 * same builder. The builder is created from the parent object, which must be a TestCases, as the
 * cast in createBuilder and the test in checkParentObject require. This is the layout
 * TestCaseSerializer writes.
 */
package de.dorrevia.mtext.tonic.testcase.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.testcase.DataSourceProperties;
import de.dorrevia.mtext.tonic.testcase.ForceVisibility;
import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.testcase.TestCases;

public class TestCaseDeserializer extends AbstractBuilderDeserializer<TestCase, TestCase.Builder>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<TestCase>
    {
        @Override
        public TestCaseDeserializer createDeserializer() { return new TestCaseDeserializer(); }
    }

    public TestCaseDeserializer()
    {
        super("TestCase");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);
        mBuilder.setName(input.getAttributeValue("name"));
        // BooleanConverter.deconvert turns the attribute text back into a value. What an absent
        // attribute yields depends on that converter.
        mBuilder.setIncludeInRegressionTool(new BooleanConverter().deconvert(input.getAttributeValue("includeInRegressionTool")));
    }

    @Override
    protected void initChildElementProcessors()
    {
        // The base processors are registered before the ones for this element's own children.
        super.initChildElementProcessors();

        // Each processor matches a child element by its name and expected class. Its callback
        // stores the deserialized child in mBuilder, the inherited builder, so Root and
        // DataSourceProperties are set rather than collected.
        registerChildElementProcessor( new AbstractDeserializer.ChildElementProcessor<Root>(
            "Root", Root.class)
        {
            @Override
            public void processDeserializedChild(Root child) throws SerializationException
            {
                mBuilder.setRoot(child);
            }
        });
        registerChildElementProcessor( new AbstractDeserializer.ChildElementProcessor<DataSourceProperties>(
            "DataSourceProperties", DataSourceProperties.class)
        {
            @Override
            public void processDeserializedChild(DataSourceProperties child) throws SerializationException
            {
                mBuilder.setDataSourceProperties(child);
            }
        });
        // ForceVisibility elements are not direct children of TestCase. They sit inside a
        // "ForceVisibilities" wrapper element, and the wrapper registers its own processor for
        // them. This matches the wrapper name TestCaseSerializer passes to serializeIterable.
        registerChildElementProcessor( new AbstractDeserializer.WrapperChildElementProcessor("ForceVisibilities")
        {
            @Override
            protected void initChildElementProcessors()
            {
                registerChildElementProcessor( new AbstractDeserializer.ChildElementProcessor<ForceVisibility>(
                    "ForceVisibility", ForceVisibility.class)
                {
                    @Override
                    public void processDeserializedChild(ForceVisibility child) throws SerializationException
                    {
                        // Called once for each ForceVisibility inside the wrapper, so the builder
                        // receives them one at a time instead of through a single setter.
                        mBuilder.addForceVisibilitie(child);
                    }
                });
            }
        });
    }

    @Override
    protected TestCase.Builder createBuilder(Object parent)
    {
        // The cast throws ClassCastException for any parent that is not a TestCases.
        // checkParentObject applies the same instanceof test.
        return TestCase.builder((TestCases)parent);
    }

    @Override
    protected Class<?> getParentObjectClass()
    {
        return TestCases.class;
    }

    @Override
    protected boolean checkParentObject(Object parent)
    {
        return (parent instanceof TestCases);
    }
}
