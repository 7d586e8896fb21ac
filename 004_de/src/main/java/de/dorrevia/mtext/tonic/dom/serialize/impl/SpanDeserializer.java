/*
 * Reads a "Span" element into a Span through a Span.Builder tied to the enclosing ParElement. Four
 * child names feed single builder slots: Annotations, Hyperlink, Alt and Style. Hyperlink and Alt
 * are both read as Script and are told apart only by their element name. Every other registered
 * name, from Text and Data to inline fields, buttons, signatures, markers and page references,
 * takes the processor's default handling. Unlike the row, section and container deserializers
 * here, it extends ContentElementDeserializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.InlinePushButton;
import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.InlineSignature;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.annotations.Annotations;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.marker.MarkerNumberingRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerPageRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.dom.marker.PageCount;
import de.dorrevia.mtext.tonic.dom.marker.PageNumber;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class SpanDeserializer extends ContentElementDeserializer<Span, Span.Builder> {
    /**
     * Each call returns a new SpanDeserializer.
     */
    public static class Factory implements DeserializerFactory<Span> {
        public SpanDeserializer createDeserializer() {
            return new SpanDeserializer();
        }
    }

    public SpanDeserializer() {
        super("Span");
    }

    @Override
    protected void initChildElementProcessors() {
        // Keeps the base class's processors; the span-specific names below are added after them.
        super.initChildElementProcessors();

        // Annotations go to setAnnotations and match the "Annotations" element SpanSerializer
        // writes first among its own elements.
        registerChildElementProcessor(new ChildElementProcessor<Annotations>("Annotations", Annotations.class) {
            public void processDeserializedChild(final Annotations deserializedChild) throws SerializationException {
                mBuilder.setAnnotations(deserializedChild);
            }
        });
        // Hyperlink and Alt share the Script type, so the name string alone decides which setter
        // receives the script. Swapping these two names would swap the scripts passed to
        // setHyperlinkScript and setAltScript.
        registerChildElementProcessor(new ChildElementProcessor<Script>("Hyperlink", Script.class) {
            public void processDeserializedChild(final Script deserializedChild) throws SerializationException {
                mBuilder.setHyperlinkScript(deserializedChild);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Script>("Alt", Script.class) {
            public void processDeserializedChild(final Script deserializedChild) throws SerializationException {
                mBuilder.setAltScript(deserializedChild);
            }
        });
        // Style is stored through setStyle, pairing with the "Style" element SpanSerializer writes
        // from getStyle.
        registerChildElementProcessor(new ChildElementProcessor<SpanStyle>("Style", SpanStyle.class) {
            public void processDeserializedChild(final SpanStyle deserializedChild) throws SerializationException {
                mBuilder.setStyle(deserializedChild);
            }
        });
        // The remaining names use the processor's default handling, each typed by its class. An
        // element whose name is not registered here or by the base class gets no processor from
        // this class.
        registerChildElementProcessor(new ChildElementProcessor<Data>("Data", Data.class));
        registerChildElementProcessor(new ChildElementProcessor<InlineField>("InlineField", InlineField.class));
        registerChildElementProcessor(new ChildElementProcessor<InlineImage>("InlineImage", InlineImage.class));
        registerChildElementProcessor(new ChildElementProcessor<InlinePushButton>("InlinePushButton", InlinePushButton.class));
        registerChildElementProcessor(new ChildElementProcessor<InlineRadioButton>("InlineRadioButton", InlineRadioButton.class));
        registerChildElementProcessor(new ChildElementProcessor<InlineSignature>("InlineSignature", InlineSignature.class));
        registerChildElementProcessor(new ChildElementProcessor<Marker>("Marker", Marker.class));
        registerChildElementProcessor(new ChildElementProcessor<MarkerNumberingRef>("MarkerNumberingRef", MarkerNumberingRef.class));
        registerChildElementProcessor(new ChildElementProcessor<MarkerPageRef>("MarkerPageRef", MarkerPageRef.class));
        registerChildElementProcessor(new ChildElementProcessor<MarkerRef>("MarkerRef", MarkerRef.class));
        registerChildElementProcessor(new ChildElementProcessor<NoteRef>("NoteRef", NoteRef.class));
        registerChildElementProcessor(new ChildElementProcessor<PageCount>("PageCount", PageCount.class));
        registerChildElementProcessor(new ChildElementProcessor<PageNumber>("PageNumber", PageNumber.class));
        registerChildElementProcessor(new ChildElementProcessor<Text>("Text", Text.class));
    }

    @Override
    protected Span.Builder createBuilder(final Object parent) {
        // The cast throws ClassCastException for a parent that is not a ParElement, the same test
        // checkParentObject applies.
        return Span.builder((ParElement) parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return ParElement.class;
    }

    @Override
    protected boolean checkParentObject(final Object parent) {
        return parent instanceof ParElement;
    }
}
