/*
 * Writes the attributes shared by every PartSelector: the inherited ones first, then constraint,
 * title and, when it is not Boolean.TRUE, optional. Subclasses supply the element name through the
 * constructor and inherit the namespace returned here. Each attribute is written through its own
 * converter.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorConstraintConverter;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Base class for serialization of {@link PartSelector} instances.
 */
public abstract class PartSelectorSerializer<T extends PartSelector> extends PartSelectorChildSerializer<T> {
    /**
     * The name passed in is the element name the subclass is written under, handed unchanged to
     * the superclass.
     */
    protected PartSelectorSerializer(String pSerializedClassName) {
        super(pSerializedClassName);
    }

    @Override
    protected void serializeAttributes(T pValue, Output pOutput, SerializerContext pContext)
        throws SerializationException {
        // Inherited attributes are written before the selector-specific ones.
        super.serializeAttributes(pValue, pOutput, pContext);

        // A new PartSelectorConstraintConverter turns the constraint value into attribute text on
        // each call.
        serializeAttribute("constraint", new PartSelectorConstraintConverter(), pValue.getConstraint(), pOutput);
        // Title is written as a multi-attribute through LocalizableConverter, so one selector can
        // carry several title values.
        serializeMultiAttribute("title", new LocalizableConverter(), pValue.getTitle(), pOutput);

        // serialize optional attribute only if not true
        if (pValue.getOptional() != Boolean.TRUE) {
            // Both Boolean.FALSE and null reach this call; what is written for null depends on
            // serializeAttribute.
            serializeAttribute("optional", new BooleanConverter(), pValue.getOptional(), pOutput);
        }
    }

    @Override
    protected String getNamespace() {
        // Every PartSelector subclass writes its elements in this namespace unless it overrides
        // this method.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
