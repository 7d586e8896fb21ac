/*
 * Rebuilds a SpanItemWrapToMarker from serialized input in three stages. First, attributes are
 * read and stored as properties. Next, children inside a 'Value' wrapper are collected into the
 * 'Value' property. Finally, createDeserializedObject builds the object from everything stored.
 * Besides a single item index, it also reads an array of item indexes. The accepted child elements
 * are the same fourteen inline and marker types that SpanItemInsertDeserializer registers, and a
 * type added to one of the two readers is not picked up by the other.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.InlinePushButton;
import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.InlineSignature;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.marker.MarkerNumberingRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerPageRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.dom.marker.PageCount;
import de.dorrevia.mtext.tonic.dom.marker.PageNumber;
import de.dorrevia.mtext.tonic.dom.operation.data.SpanItemWrapToMarker;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerArrayConverter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.List;

/**
 * Deserializer for {@link de.dorrevia.mtext.tonic.dom.operation.data.SpanItemWrapToMarker}.
 */
public class SpanItemWrapToMarkerDeserializer extends AbstractOperationDataDeserializer<SpanItemWrapToMarker>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<SpanItemWrapToMarker>
    {
        /**
         * Returns a new instance on each call, so callers never share a deserializer.
         */
        public SpanItemWrapToMarkerDeserializer createDeserializer()
        {
            return new SpanItemWrapToMarkerDeserializer();
        }
    }

    public SpanItemWrapToMarkerDeserializer()
    {
        super("SpanItemWrapToMarker");
    }

    protected void deserializeAttributes(Input in, DeserializerContext context) throws SerializationException
    {
        // The base attributes are read first. Skipping this call in the overriding method would
        // leave them unread.
        super.deserializeAttributes(in, context);
        // 'itemIndexes' is converted with IntegerArrayConverter into the 'ItemIndexes' property,
        // and 'itemIndex' with IntegerConverter into 'ItemIndex'. These keys must match the ones
        // createDeserializedObject reads and casts.
        setProp("ItemIndexes", new IntegerArrayConverter().deconvert(in.getAttributeValue("itemIndexes")));
        setProp("ItemIndex", new IntegerConverter().deconvert(in.getAttributeValue("itemIndex")));
    }

    protected void initChildElementProcessors()
    {
        // Base processors are registered before the wrapper so the inherited child elements are
        // still handled.
        super.initChildElementProcessors();

        // The items are expected inside a 'Value' wrapper element. Children whose names match a
        // processor registered inside it are added to the item collection.
        registerChildElementProcessor(new AbstractDeserializer.WrapperChildElementProcessor("Value")
        {

            protected void initChildElementProcessors()
            {
                // Each processor reads its element as the named class and adds the result to the
                // shared 'Value' property. All kinds of item therefore accumulate in one
                // collection, whatever their type.
                registerChildElementProcessor(new ChildElementProcessor<Data>("Data", Data.class)
                {

                    public void processDeserializedChild(Data data) throws SerializationException
                    {
                        addProp("Value", data);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<InlineField>("InlineField", InlineField.class)
                {

                    public void processDeserializedChild(InlineField data) throws SerializationException
                    {
                        addProp("Value", data);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<InlineImage>("InlineImage", InlineImage.class)
                {

                    public void processDeserializedChild(InlineImage data) throws SerializationException
                    {
                        addProp("Value", data);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<InlinePushButton>("InlinePushButton", InlinePushButton.class)
                {

                    public void processDeserializedChild(InlinePushButton data) throws SerializationException
                    {
                        addProp("Value", data);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<InlineRadioButton>("InlineRadioButton", InlineRadioButton.class)
                {

                    public void processDeserializedChild(InlineRadioButton data) throws SerializationException
                    {
                        addProp("Value", data);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<InlineSignature>("InlineSignature", InlineSignature.class)
                {

                    public void processDeserializedChild(InlineSignature data) throws SerializationException
                    {
                        addProp("Value", data);
                    }
                });
                // The marker type and the reference and page types below are stored exactly like
                // the inline elements above, in the same 'Value' property.
                registerChildElementProcessor(new ChildElementProcessor<Marker>("Marker", Marker.class)
                {

                    public void processDeserializedChild(Marker data) throws SerializationException {
                        addProp("Value", data);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<MarkerNumberingRef>("MarkerNumberingRef", MarkerNumberingRef.class)
                {

                    public void processDeserializedChild(MarkerNumberingRef data) throws SerializationException
                    {
                        addProp("Value", data);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<MarkerPageRef>("MarkerPageRef", MarkerPageRef.class)
                {

                    public void processDeserializedChild(MarkerPageRef data) throws SerializationException {
                        addProp("Value", data);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<MarkerRef>("MarkerRef", MarkerRef.class)
                {

                    public void processDeserializedChild(MarkerRef data) throws SerializationException {
                        addProp("Value", data);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<NoteRef>("NoteRef", NoteRef.class)
                {

                    public void processDeserializedChild(NoteRef data) throws SerializationException {
                        addProp("Value", data);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<PageCount>("PageCount", PageCount.class)
                {

                    public void processDeserializedChild(PageCount data) throws SerializationException {
                        addProp("Value", data);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<PageNumber>("PageNumber", PageNumber.class)
                {

                    public void processDeserializedChild(PageNumber data) throws SerializationException {
                        addProp("Value", data);
                    }
                });
                // Text is the last kind registered, which completes the same fourteen
                // registrations found in SpanItemInsertDeserializer.
                registerChildElementProcessor(new ChildElementProcessor<Text>("Text", Text.class)
                {

                    public void processDeserializedChild(Text data) throws SerializationException {
                        addProp("Value", data);
                    }
                });
            }
        });
    }

    /**
     * Combines the stored properties into the result object. 'Inverted', 'Position' and 'Instance'
     * are not set anywhere in this class.
     */
    protected SpanItemWrapToMarker createDeserializedObject()
    {
        // The casts to Integer and Integer[] give the constructor its parameter types, so a
        // property stored with a different type fails here with a ClassCastException. The single
        // index is passed before the array, the reverse of the order deserializeAttributes reads
        // them in. 'Value' is passed without a cast.
        return new SpanItemWrapToMarker(getProp("Inverted"), getProp("Position"), getProp("Instance"), getProp("Value"),
                (Integer) getProp("ItemIndex"), (Integer[]) getProp("ItemIndexes"));
    }
}
