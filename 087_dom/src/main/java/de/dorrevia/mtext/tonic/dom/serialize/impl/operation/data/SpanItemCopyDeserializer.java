/*
 * Rebuilds a SpanItemCopy operation from serialized input. The markerTarget and newIndex
 * attributes become props, and a NewPosition child element becomes a single prop. Each recognised
 * item child (data, text, inline form elements, markers and references) is appended under the
 * Value prop. The item children sit directly inside the operation element with no wrapper, which
 * matches SpanItemCopySerializer's serializeChildrenIterable call. createDeserializedObject then
 * reads every prop by name and builds the SpanItemCopy.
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
import de.dorrevia.mtext.tonic.dom.operation.data.SpanItemCopy;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.List;

public class SpanItemCopyDeserializer extends AbstractOperationDataDeserializer<SpanItemCopy> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<SpanItemCopy> {

        @Override
        public SpanItemCopyDeserializer createDeserializer() {
            // Each call returns a new deserializer, because one instance gathers props for the
            // element it is reading.
            return new SpanItemCopyDeserializer();
        }
    }

    public SpanItemCopyDeserializer() {
        // Must match the name SpanItemCopySerializer passes to its superclass.
        super("SpanItemCopy");
    }

    @Override
    protected void deserializeAttributes(Input input,
                                         DeserializerContext context)
            throws SerializationException {

        super.deserializeAttributes(input, context);

        // The prop keys must match the keys read in createDeserializedObject. newIndex is parsed
        // as an Integer and markerTarget as a Boolean, which is what the casts there expect.
        setProp("MarkerTarget", new BooleanConverter().deconvert(input.getAttributeValue("markerTarget")));
        setProp("NewIndex", new IntegerConverter().deconvert(input.getAttributeValue("newIndex")));
    }

    @Override
    protected void initChildElementProcessors() {
        // Calling super first keeps any processors the base class registers, and the processors
        // specific to SpanItemCopy are added after them.
        super.initChildElementProcessors();

        // NewPosition uses setProp and holds one TreePosition, unlike the item processors below,
        // which use addProp to build a list.
        registerChildElementProcessor(new ChildElementProcessor<TreePosition>("NewPosition", TreePosition.class) {
            @Override
            public void processDeserializedChild(TreePosition child)
                    throws SerializationException {
                setProp("NewPosition", child);
            }
        });

        // addProp appends each item under Value, which createDeserializedObject casts to a List,
        // so items keep the order in which their processors are called. Every item processor below
        // does the same. An element type without a registration here is never added to the list.
        registerChildElementProcessor(new ChildElementProcessor<Data>("Data", Data.class) {
            @Override
            public void processDeserializedChild(Data child)
                    throws SerializationException {
                addProp("Value", child);
            }
        });

        // Each inline form element is registered under its own element name with the class to
        // deserialize, and all of them feed the same Value list.
        registerChildElementProcessor(new ChildElementProcessor<InlineField>("InlineField", InlineField.class) {
            @Override
            public void processDeserializedChild(InlineField child)
                    throws SerializationException {
                addProp("Value", child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<InlineImage>("InlineImage", InlineImage.class) {
            @Override
            public void processDeserializedChild(InlineImage child)
                    throws SerializationException {
                addProp("Value", child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<InlinePushButton>("InlinePushButton", InlinePushButton.class) {
            @Override
            public void processDeserializedChild(InlinePushButton child)
                    throws SerializationException {
                addProp("Value", child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<InlineRadioButton>("InlineRadioButton", InlineRadioButton.class) {
            @Override
            public void processDeserializedChild(InlineRadioButton child)
                    throws SerializationException {
                addProp("Value", child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<InlineSignature>("InlineSignature", InlineSignature.class) {
            @Override
            public void processDeserializedChild(InlineSignature child)
                    throws SerializationException {
                addProp("Value", child);
            }
        });

        // Markers and the marker references below go into the same list as text and inline items,
        // so the list mixes these types.
        registerChildElementProcessor(new ChildElementProcessor<Marker>("Marker", Marker.class) {
            @Override
            public void processDeserializedChild(Marker child)
                    throws SerializationException {
                addProp("Value", child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<MarkerNumberingRef>("MarkerNumberingRef", MarkerNumberingRef.class) {
            @Override
            public void processDeserializedChild(MarkerNumberingRef child)
                    throws SerializationException {
                addProp("Value", child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<MarkerPageRef>("MarkerPageRef", MarkerPageRef.class) {
            @Override
            public void processDeserializedChild(MarkerPageRef child)
                    throws SerializationException {
                addProp("Value", child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<MarkerRef>("MarkerRef", MarkerRef.class) {
            @Override
            public void processDeserializedChild(MarkerRef child)
                    throws SerializationException {
                addProp("Value", child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<NoteRef>("NoteRef", NoteRef.class) {
            @Override
            public void processDeserializedChild(NoteRef child)
                    throws SerializationException {
                addProp("Value", child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<PageCount>("PageCount", PageCount.class) {
            @Override
            public void processDeserializedChild(PageCount child)
                    throws SerializationException {
                addProp("Value", child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<PageNumber>("PageNumber", PageNumber.class) {
            @Override
            public void processDeserializedChild(PageNumber child)
                    throws SerializationException {
                addProp("Value", child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Text>("Text", Text.class) {
            @Override
            public void processDeserializedChild(Text child)
                    throws SerializationException {
                addProp("Value", child);
            }
        });
    }

    @Override
    protected SpanItemCopy createDeserializedObject() {
        // The raw List cast accepts any item type collected above. Argument order follows the
        // SpanItemCopy constructor, and the Boolean, Integer and TreePosition casts throw
        // ClassCastException if a prop holds another type.
        return new SpanItemCopy(
                (Boolean) getProp("Inverted"),
                        (TreePosition) getProp("Position"),
                        (TreePosition) getProp("Instance"),
                        (List) getProp("Value"),
                        (TreePosition) getProp("NewPosition"),
                        (Boolean) getProp("MarkerTarget"),
                        (Integer) getProp("NewIndex")
        );
    }
}
