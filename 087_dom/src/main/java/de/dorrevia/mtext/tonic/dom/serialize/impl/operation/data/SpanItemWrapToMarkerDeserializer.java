/*
 * Rebuilds a SpanItemWrapToMarker operation. The itemIndexes and itemIndex attributes become an
 * Integer array and an Integer. The Value element is handled by a wrapper processor whose nested
 * processors accept fourteen kinds of inline content and add each one to the Value prop.
 * createDeserializedObject then passes the collected list, the two indexes and the inherited
 * Inverted, Position and Instance props to the SpanItemWrapToMarker constructor. The element names
 * accepted inside Value must cover whatever SpanItemWrapToMarkerSerializer writes through
 * serializeIterable.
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

public class SpanItemWrapToMarkerDeserializer extends AbstractOperationDataDeserializer<SpanItemWrapToMarker> {

    /**
     * Returns a new deserializer on each call, since every instance collects its own props,
     * including the growing Value list, while reading.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<SpanItemWrapToMarker> {

        public SpanItemWrapToMarkerDeserializer createDeserializer() {
            return new SpanItemWrapToMarkerDeserializer();
        }

    }

    public SpanItemWrapToMarkerDeserializer() {
        super("SpanItemWrapToMarker");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        // itemIndexes is converted as a whole array by IntegerArrayConverter, while itemIndex is a
        // single integer. Both are read after the inherited attributes and stored under the keys
        // that createDeserializedObject casts to Integer[] and Integer.
        super.deserializeAttributes(input, context);
        setProp("ItemIndexes", new IntegerArrayConverter().deconvert(input.getAttributeValue("itemIndexes")));
        setProp("ItemIndex", new IntegerConverter().deconvert(input.getAttributeValue("itemIndex")));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // Value is handled by a wrapper processor that carries its own nested set of processors,
        // one per accepted child element name. A child element whose name is not registered in
        // that set has no processor here to receive it.
        registerChildElementProcessor(new WrapperChildElementProcessor("Value") {

            // The nested processors are registered in this override of the wrapper's own
            // initChildElementProcessors. This keeps them separate from the processors registered
            // on the outer deserializer.
            protected void initChildElementProcessors() {
                // Every processor below does the same work for a different type: it adds the
                // decoded child to the Value prop. The outer instance is named explicitly because
                // the call is made from an anonymous class nested inside the wrapper processor,
                // and the props that createDeserializedObject reads belong to the outer
                // deserializer.
                registerChildElementProcessor(new ChildElementProcessor<Data>("Data", Data.class) {

                    @Override
                    public void processDeserializedChild(Data deserializedChild) throws SerializationException {
                        // Single values elsewhere use setProp, but this uses addProp, and the
                        // Value prop is later cast to a List. Each child found under Value is
                        // therefore added to that list, so a Text followed by a Marker gives a
                        // list of two items.
                        SpanItemWrapToMarkerDeserializer.this.addProp("Value", deserializedChild);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<InlineField>("InlineField", InlineField.class) {

                    @Override
                    public void processDeserializedChild(InlineField deserializedChild) throws SerializationException {
                        SpanItemWrapToMarkerDeserializer.this.addProp("Value", deserializedChild);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<InlineImage>("InlineImage", InlineImage.class) {

                    @Override
                    public void processDeserializedChild(InlineImage deserializedChild) throws SerializationException {
                        SpanItemWrapToMarkerDeserializer.this.addProp("Value", deserializedChild);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<InlinePushButton>("InlinePushButton", InlinePushButton.class) {

                    @Override
                    public void processDeserializedChild(InlinePushButton deserializedChild) throws SerializationException {
                        SpanItemWrapToMarkerDeserializer.this.addProp("Value", deserializedChild);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<InlineRadioButton>("InlineRadioButton", InlineRadioButton.class) {

                    @Override
                    public void processDeserializedChild(InlineRadioButton deserializedChild) throws SerializationException {
                        SpanItemWrapToMarkerDeserializer.this.addProp("Value", deserializedChild);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<InlineSignature>("InlineSignature", InlineSignature.class) {

                    @Override
                    public void processDeserializedChild(InlineSignature deserializedChild) throws SerializationException {
                        SpanItemWrapToMarkerDeserializer.this.addProp("Value", deserializedChild);
                    }
                });
                // A Marker element itself is accepted here, alongside the reference and counter
                // kinds registered after it.
                registerChildElementProcessor(new ChildElementProcessor<Marker>("Marker", Marker.class) {

                    @Override
                    public void processDeserializedChild(Marker deserializedChild) throws SerializationException {
                        SpanItemWrapToMarkerDeserializer.this.addProp("Value", deserializedChild);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<MarkerNumberingRef>("MarkerNumberingRef", MarkerNumberingRef.class) {

                    @Override
                    public void processDeserializedChild(MarkerNumberingRef deserializedChild) throws SerializationException {
                        SpanItemWrapToMarkerDeserializer.this.addProp("Value", deserializedChild);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<MarkerPageRef>("MarkerPageRef", MarkerPageRef.class) {

                    @Override
                    public void processDeserializedChild(MarkerPageRef deserializedChild) throws SerializationException {
                        SpanItemWrapToMarkerDeserializer.this.addProp("Value", deserializedChild);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<MarkerRef>("MarkerRef", MarkerRef.class) {

                    @Override
                    public void processDeserializedChild(MarkerRef deserializedChild) throws SerializationException {
                        SpanItemWrapToMarkerDeserializer.this.addProp("Value", deserializedChild);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<NoteRef>("NoteRef", NoteRef.class) {

                    @Override
                    public void processDeserializedChild(NoteRef deserializedChild) throws SerializationException {
                        SpanItemWrapToMarkerDeserializer.this.addProp("Value", deserializedChild);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<PageCount>("PageCount", PageCount.class) {

                    @Override
                    public void processDeserializedChild(PageCount deserializedChild) throws SerializationException {
                        SpanItemWrapToMarkerDeserializer.this.addProp("Value", deserializedChild);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<PageNumber>("PageNumber", PageNumber.class) {

                    @Override
                    public void processDeserializedChild(PageNumber deserializedChild) throws SerializationException {
                        SpanItemWrapToMarkerDeserializer.this.addProp("Value", deserializedChild);
                    }
                });
                // Text is the last kind registered. Supporting another inline kind means
                // registering one more processor in this block with the same addProp call.
                registerChildElementProcessor(new ChildElementProcessor<Text>("Text", Text.class) {

                    @Override
                    public void processDeserializedChild(Text deserializedChild) throws SerializationException {
                        SpanItemWrapToMarkerDeserializer.this.addProp("Value", deserializedChild);
                    }
                });
            }
        });
    }

    @Override
    protected SpanItemWrapToMarker createDeserializedObject() {
        // Value is passed as a raw List that can mix all of the registered child types. ItemIndex
        // and ItemIndexes come from the attributes, while Inverted, Position and Instance are not
        // set anywhere in this class.
        return new SpanItemWrapToMarker(
            (Boolean)getProp("Inverted"),
            (TreePosition)getProp("Position"),
            (TreePosition)getProp("Instance"),
            (List)getProp("Value"),
            (Integer)getProp("ItemIndex"),
            (Integer[])getProp("ItemIndexes")
        );
    }
}
