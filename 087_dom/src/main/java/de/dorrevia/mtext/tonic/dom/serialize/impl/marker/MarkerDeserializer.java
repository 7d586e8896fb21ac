/*
 * Reads a Marker element back into the DOM. The base builder deserializer obtains a Marker.Builder
 * for a SpanItemParent through createBuilder. This class fills the builder's name and rendered
 * flag from attributes, and the registered child processors route nested elements by tag name to
 * their DOM classes. It is the reading side of MarkerSerializer, which writes the same two
 * attributes and the marker's items as children.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.InlinePushButton;
import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.InlineSignature;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.marker.MarkerNumberingRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerPageRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.dom.marker.PageCount;
import de.dorrevia.mtext.tonic.dom.marker.PageNumber;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class MarkerDeserializer extends AbstractBuilderDeserializer<Marker, Marker.Builder>
{
    /**
     * Returns a new MarkerDeserializer on each call, so every caller gets its own instance and its
     * own mBuilder state.
     */
    public static class Factory implements DeserializerFactory<Marker>
    {
        @Override
        public MarkerDeserializer createDeserializer()
        {
            return new MarkerDeserializer();
        }
    }

    public MarkerDeserializer()
    {
        super("Marker");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        // The base attributes are read first. Then name is copied as the raw string, and rendered
        // goes through BooleanConverter, the converter MarkerSerializer writes it with, so both
        // sides agree on its text form.
        super.deserializeAttributes(input, context);
        mBuilder.setName(input.getAttributeValue("name"));
        mBuilder.setRendered(new BooleanConverter().deconvert(input.getAttributeValue("rendered")));
    }

    @Override
    protected void initChildElementProcessors()
    {
        // Keeps the processors of the base class and adds one per allowed child tag, each pairing
        // the tag name with the DOM class that child deserializes into.
        super.initChildElementProcessors();
        registerChildElementProcessor(new ChildElementProcessor("Data", Data.class));
        registerChildElementProcessor(new ChildElementProcessor("InlineField", InlineField.class));
        registerChildElementProcessor(new ChildElementProcessor("InlineImage", InlineImage.class));
        registerChildElementProcessor(new ChildElementProcessor("InlinePushButton", InlinePushButton.class));
        registerChildElementProcessor(new ChildElementProcessor("InlineRadioButton", InlineRadioButton.class));
        registerChildElementProcessor(new ChildElementProcessor("InlineSignature", InlineSignature.class));
        // Marker appears in its own child list, so markers may nest inside markers.
        registerChildElementProcessor(new ChildElementProcessor("Marker", Marker.class));
        registerChildElementProcessor(new ChildElementProcessor("MarkerNumberingRef", MarkerNumberingRef.class));
        registerChildElementProcessor(new ChildElementProcessor("MarkerPageRef", MarkerPageRef.class));
        registerChildElementProcessor(new ChildElementProcessor("MarkerRef", MarkerRef.class));
        registerChildElementProcessor(new ChildElementProcessor("NoteRef", NoteRef.class));
        registerChildElementProcessor(new ChildElementProcessor("PageCount", PageCount.class));
        registerChildElementProcessor(new ChildElementProcessor("PageNumber", PageNumber.class));
        registerChildElementProcessor(new ChildElementProcessor("Text", Text.class));
    }

    @Override
    protected Marker.Builder createBuilder(Object parent)
    {
        // The cast throws ClassCastException for a parent that is not a SpanItemParent.
        // checkParentObject and getParentObjectClass name the same type, so all three have to be
        // changed together.
        return Marker.builder((SpanItemParent)parent);
    }

    protected Class<?> getParentObjectClass()
    {
        return SpanItemParent.class;
    }

    protected boolean checkParentObject(Object parent)
    {
        return (parent instanceof SpanItemParent);
    }
}
