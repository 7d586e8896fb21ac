/*
 * Rebuilds a SpanItemInsert operation from serialized input. The itemIndex attribute becomes a
 * prop, and item children are read from inside a Value wrapper element, matching
 * SpanItemInsertSerializer's serializeIterable call. The item-type processors are registered on
 * the wrapper, but each one appends to this deserializer's Value prop. createDeserializedObject
 * then passes the collected list to the SpanItemInsert constructor, along with Inverted, Position,
 * Instance and ItemIndex.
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

public class SpanItemInsertDeserializer extends AbstractOperationDataDeserializer<SpanItemInsert> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<SpanItemInsert> {

        @Override
        public SpanItemInsertDeserializer createDeserializer() {
            // Each call returns a new deserializer, because one instance gathers props for the
            // element being read.
            return new SpanItemInsertDeserializer();
        }
    }

    public SpanItemInsertDeserializer() {
        // Must match the name SpanItemInsertSerializer passes to its superclass.
        super("SpanItemInsert");
    }

    @Override
    protected void deserializeAttributes(Input input,
                                         DeserializerContext context)
            throws SerializationException {

        super.deserializeAttributes(input, context);

        // The prop key must match the one createDeserializedObject reads, and the attribute name
        // must match the one SpanItemInsertSerializer writes.
        setProp("ItemIndex", new IntegerConverter().deconvert(input.getAttributeValue("itemIndex")));
    }

    @Override
    protected void initChildElementProcessors() {
        // Calling super first keeps any processors the base class registers before the Value
        // wrapper is added.
        super.initChildElementProcessors();

        // the items are wrapped in a "Value" element; collected on this deserializer
        registerChildElementProcessor(new WrapperChildElementProcessor("Value") {
            // This method belongs to the anonymous wrapper, so the processors below apply only to
            // elements found inside Value. An item placed directly in the operation element has no
            // processor in this class.
            protected void initChildElementProcessors() {

                registerChildElementProcessor(new ChildElementProcessor<Data>("Data", Data.class) {
                    @Override
                    public void processDeserializedChild(Data child)
                            throws SerializationException {
                        // The qualified call pins the item to the outer deserializer's props, the
                        // ones createDeserializedObject reads, rather than to any member of the
                        // wrapper. Every item processor below repeats this.
                        SpanItemInsertDeserializer.this.addProp("Value", child);
                    }
                });

                // Each inline form element is registered under its own element name with the class
                // to deserialize, and all of them feed the same Value list.
                registerChildElementProcessor(new ChildElementProcessor<InlineField>("InlineField", InlineField.class) {
                    @Override
                    public void processDeserializedChild(InlineField child)
                            throws SerializationException {
                        SpanItemInsertDeserializer.this.addProp("Value", child);
                    }
                });

                registerChildElementProcessor(new ChildElementProcessor<InlineImage>("InlineImage", InlineImage.class) {
                    @Override
                    public void processDeserializedChild(InlineImage child)
                            throws SerializationException {
                        SpanItemInsertDeserializer.this.addProp("Value", child);
                    }
                });

                registerChildElementProcessor(new ChildElementProcessor<InlinePushButton>("InlinePushButton", InlinePushButton.class) {
                    @Override
                    public void processDeserializedChild(InlinePushButton child)
                            throws SerializationException {
                        SpanItemInsertDeserializer.this.addProp("Value", child);
                    }
                });

                registerChildElementProcessor(new ChildElementProcessor<InlineRadioButton>("InlineRadioButton", InlineRadioButton.class) {
                    @Override
                    public void processDeserializedChild(InlineRadioButton child)
                            throws SerializationException {
                        SpanItemInsertDeserializer.this.addProp("Value", child);
                    }
                });

                registerChildElementProcessor(new ChildElementProcessor<InlineSignature>("InlineSignature", InlineSignature.class) {
                    @Override
                    public void processDeserializedChild(InlineSignature child)
                            throws SerializationException {
                        SpanItemInsertDeserializer.this.addProp("Value", child);
                    }
                });

                // Markers and marker references join the same list as text and inline items, so
                // the list mixes these types in the order they are processed.
                registerChildElementProcessor(new ChildElementProcessor<Marker>("Marker", Marker.class) {
                    @Override
                    public void processDeserializedChild(Marker child)
                            throws SerializationException {
                        SpanItemInsertDeserializer.this.addProp("Value", child);
                    }
                });

                registerChildElementProcessor(new ChildElementProcessor<MarkerNumberingRef>("MarkerNumberingRef", MarkerNumberingRef.class) {
                    @Override
                    public void processDeserializedChild(MarkerNumberingRef child)
                            throws SerializationException {
                        SpanItemInsertDeserializer.this.addProp("Value", child);
                    }
                });

                registerChildElementProcessor(new ChildElementProcessor<MarkerPageRef>("MarkerPageRef", MarkerPageRef.class) {
                    @Override
                    public void processDeserializedChild(MarkerPageRef child)
                            throws SerializationException {
                        SpanItemInsertDeserializer.this.addProp("Value", child);
                    }
                });

                registerChildElementProcessor(new ChildElementProcessor<MarkerRef>("MarkerRef", MarkerRef.class) {
                    @Override
                    public void processDeserializedChild(MarkerRef child)
                            throws SerializationException {
                        SpanItemInsertDeserializer.this.addProp("Value", child);
                    }
                });

                registerChildElementProcessor(new ChildElementProcessor<NoteRef>("NoteRef", NoteRef.class) {
                    @Override
                    public void processDeserializedChild(NoteRef child)
                            throws SerializationException {
                        SpanItemInsertDeserializer.this.addProp("Value", child);
                    }
                });

                // PageCount and PageNumber are list items as well. Leaving out a registration here
                // would leave that element type out of the list.
                registerChildElementProcessor(new ChildElementProcessor<PageCount>("PageCount", PageCount.class) {
                    @Override
                    public void processDeserializedChild(PageCount child)
                            throws SerializationException {
                        SpanItemInsertDeserializer.this.addProp("Value", child);
                    }
                });

                registerChildElementProcessor(new ChildElementProcessor<PageNumber>("PageNumber", PageNumber.class) {
                    @Override
                    public void processDeserializedChild(PageNumber child)
                            throws SerializationException {
                        SpanItemInsertDeserializer.this.addProp("Value", child);
                    }
                });

                // SpanItemCopyDeserializer registers the same item types without a wrapper, so a
                // type added to only one of the two is not read by the other.
                registerChildElementProcessor(new ChildElementProcessor<Text>("Text", Text.class) {
                    @Override
                    public void processDeserializedChild(Text child)
                            throws SerializationException {
                        SpanItemInsertDeserializer.this.addProp("Value", child);
                    }
                });
            }
        });
    }

    @Override
    protected SpanItemInsert createDeserializedObject() {
        // The raw List cast takes whatever items addProp collected. Argument order follows the
        // SpanItemInsert constructor, and a prop of another type makes its cast throw
        // ClassCastException.
        return new SpanItemInsert(
                (Boolean) getProp("Inverted"),
                        (TreePosition) getProp("Position"),
                        (TreePosition) getProp("Instance"),
                        (List) getProp("Value"),
                        (Integer) getProp("ItemIndex")
        );
    }
}
