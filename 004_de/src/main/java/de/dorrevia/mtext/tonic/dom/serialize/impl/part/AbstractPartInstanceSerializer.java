/*
 * Writes the attributes and child elements shared by all part instances; concrete part-instance
 * serializers reuse it through the generic type parameter. Each hook first lets the element
 * serializer write its own content, then appends the instance data. The attributes are the index,
 * visibility, selector state and two published-data flags. The elements are the data and UI
 * contribution containers, the switch and case results and the frozen values.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.serialize.impl.element.AbstractElementSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for {@link AbstractPartInstance}.
 */
public abstract class AbstractPartInstanceSerializer<T extends AbstractPartInstance> extends AbstractElementSerializer<T>
{
    protected AbstractPartInstanceSerializer(String serializedClassName)
    {
        super(serializedClassName);
    }

    @Override
    protected void serializeAttributes(T value, Output output, SerializerContext context)
        throws SerializationException
    {
        super.serializeAttributes(value, output, context);
        serializeAttribute("partIndex", new IntegerConverter(), value.getPartIndex(), output);
        // Visibility is written with the VisibleConverter defined on AbstractPartInstance rather
        // than the plain BooleanConverter used for the other flags.
        serializeAttribute("visible", new AbstractPartInstance.VisibleConverter(), Boolean.valueOf(value.isVisible()), output);
        serializeAttribute("selectedInSelector", new BooleanConverter(), value.getSelectedInSelector(), output);
        // Both published-data flags are written only when true, so a false flag leaves no
        // attribute at all and the value passed here is then always TRUE.
        if (value.isPublishedDataAccessed()) {
            serializeAttribute("publishedDataAccessed", new BooleanConverter(), Boolean.valueOf(value.isPublishedDataAccessed()), output);
        }
        if (value.isAddedPublishedData()) {
            serializeAttribute("addedPublishedData", new BooleanConverter(), Boolean.valueOf(value.isAddedPublishedData()), output);
        }
    }

    @Override
    protected void serializeElements(T value, Output output, SerializerContext context)
        throws SerializationException
    {
        super.serializeElements(value, output, context);
        // These five elements follow whatever the element serializer wrote, in this fixed order.
        serializeElement("Data", value.getDataContainer(), output, context);
        serializeElement("UIContribution", value.getUIContributionContainer(), output, context);
        serializeElement("SwitchResult", value.getSwitchResult(), output, context);
        serializeElement("CaseResult", value.getCaseResult(), output, context);
        serializeElement("FrozenValues", value.getFrozenValues(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
