/*
 * Rebuilds a SpanItemInsert from serialized input. deserializeAttributes reads the base class's
 * attributes and then the integer item index, which it stores as the 'ItemIndex' property. The
 * registered child processors collect the inline and marker items found inside a 'Value' wrapper
 * element into the 'Value' property. createDeserializedObject then builds the operation from these
 * stored properties. The property store is the state shared between the reading callbacks and the
 * final construction, so createDeserializedObject depends on what the earlier steps stored. It
 * mirrors SpanItemInsertSerializer, which writes the same 'itemIndex' attribute and the same
 * 'Value' wrapper.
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
import de.dorrevia.mtext.tonic.dom.operation.data.SpanItemInsert;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.List;

/**
 * Deserializer for {@link de.dorrevia.mtext.tonic.dom.operation.data.SpanItemInsert}.
 *
 */
public class SpanItemInsertDeserializer extends AbstractOperationDataDeserializer<SpanItemInsert>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<SpanItemInsert>
    {
        /**
         * Returns a new instance on every call, so callers never share a deserializer.
         */
        public SpanItemInsertDeserializer createDeserializer() {
            return new SpanItemInsertDeserializer();
        }
    }

    /** Ctor. */
    public SpanItemInsertDeserializer() {
        // SpanItemInsertSerializer passes the same name 'SpanItemInsert' to its own base
        // constructor.
        super("SpanItemInsert");
    }

    protected void deserializeAttributes(Input in, DeserializerContext context) throws SerializationException
    {
        // Calls the base implementation first so the inherited attributes are still read. Because
        // this method overrides it, leaving the call out would skip them entirely.
        super.deserializeAttributes(in, context);
        // The attribute name 'itemIndex' must match the one SpanItemInsertSerializer writes. The
        // converted value is stored under 'ItemIndex', the key that createDeserializedObject reads
        // back.
        setProp("ItemIndex", new IntegerConverter().deconvert(in.getAttributeValue("itemIndex")));
    }

    protected void initChildElementProcessors()
    {
        // Registers the base class's processors before adding this type's own. This method
        // overrides the base one, so omitting the call would drop the inherited processors.
        super.initChildElementProcessors();

        // The items sit inside a 'Value' wrapper element, the same name SpanItemInsertSerializer
        // passes to serializeIterable. The processors registered inside this wrapper handle its
        // children.
        registerChildElementProcessor(new AbstractDeserializer.WrapperChildElementProcessor("Value")
        {

            protected void initChildElementProcessors()
            {
                // Each processor pairs an element name with the class the element is read as, then
                // adds the resulting object to the 'Value' property. Fourteen kinds are
                // registered, so items of different types end up together in one collection.
                registerChildElementProcessor(new ChildElementProcessor<Data>("Data", Data.class)
                {

                    public void processDeserializedChild(Data data) throws SerializationException {
                        addProp("Value", data);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<InlineField>("InlineField", InlineField.class)
                {

                    public void processDeserializedChild(InlineField data) throws SerializationException {
                        addProp("Value", data);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<InlineImage>("InlineImage", InlineImage.class)
                {

                    public void processDeserializedChild(InlineImage data) throws SerializationException {
                        addProp("Value", data);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<InlinePushButton>("InlinePushButton", InlinePushButton.class)
                {

                    public void processDeserializedChild(InlinePushButton data) throws SerializationException {
                        addProp("Value", data);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<InlineRadioButton>("InlineRadioButton", InlineRadioButton.class)
                {

                    public void processDeserializedChild(InlineRadioButton data) throws SerializationException {
                        addProp("Value", data);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<InlineSignature>("InlineSignature", InlineSignature.class)
                {

                    public void processDeserializedChild(InlineSignature data) throws SerializationException {
                        addProp("Value", data);
                    }
                });
                // The marker type and the reference and page types below are handled the same way
                // as the inline elements above. They all go into the same 'Value' property.
                registerChildElementProcessor(new ChildElementProcessor<Marker>("Marker", Marker.class)
                {

                    public void processDeserializedChild(Marker data) throws SerializationException {
                        addProp("Value", data);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<MarkerNumberingRef>("MarkerNumberingRef", MarkerNumberingRef.class)
                {

                    public void processDeserializedChild(MarkerNumberingRef data) throws SerializationException {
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
                // Text is registered like every other kind. The same fourteen registrations appear
                // in SpanItemWrapToMarkerDeserializer, so a type added here is not picked up there
                // automatically.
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
     * Reads back the properties stored during attribute and child processing. 'Inverted',
     * 'Position' and 'Instance' are not set anywhere in this class.
     */
    protected SpanItemInsert createDeserializedObject() {
        // The 'Value' property holds the items the processors added. It is read as a List and
        // passed on as the constructor's item collection.
        List data = getProp("Value");
        // The arguments are Inverted, Position, Instance, the item list, then ItemIndex.
        // Reordering these getProp calls would pass values into the wrong constructor parameters.
        return new SpanItemInsert( getProp("Inverted"), getProp("Position"), getProp("Instance"), data, getProp("ItemIndex"));
    }
}
