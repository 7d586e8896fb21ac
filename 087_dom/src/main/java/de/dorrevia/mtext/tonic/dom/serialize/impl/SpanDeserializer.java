/*
 * Rebuilds a Span under a parent ParElement. createBuilder starts a Span.Builder for that parent,
 * and initChildElementProcessors maps element names to classes after the superclass's own
 * registrations. Annotations, the Hyperlink and Alt scripts and the style go to dedicated builder
 * setters. Data, InlineField, InlineImage, InlinePushButton, InlineRadioButton, InlineSignature,
 * the marker and note references, PageCount, PageNumber and Text are registered without an
 * override and handled by the inherited processor. The parent checks accept only ParElement, the
 * type createBuilder casts to.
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
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer for the public element <code>Span</code>.
 *
 */
public class SpanDeserializer extends ContentElementDeserializer<Span, Span.Builder> {

    /**
     * Returns a new SpanDeserializer on every call.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<Span> {

        @Override
        public SpanDeserializer createDeserializer() {
            return new SpanDeserializer();
        }
    }

    public SpanDeserializer() {
        // Passes the element name "Span", the same name SpanSerializer passes to its superclass.
        super("Span");
    }

    @Override
    protected void initChildElementProcessors() {
        // The superclass processors are registered first, then the Span-specific ones below.
        super.initChildElementProcessors();

        // Annotations are stored through setAnnotations instead of being registered as a plain
        // inline child.
        registerChildElementProcessor(
            new ChildElementProcessor<Annotations>( "Annotations", Annotations.class) {
                @Override
                public void processDeserializedChild(final Annotations child) throws SerializationException {
                    mBuilder.setAnnotations(child);
                }
            }
        );
        // Hyperlink and Alt are both read as Script, so the element name alone decides whether a
        // script becomes the hyperlink script or the alt script. SpanSerializer writes them under
        // these same two names.
        registerChildElementProcessor(
            new ChildElementProcessor<Script>("Hyperlink", Script.class) {
                @Override
                public void processDeserializedChild(final Script child) throws SerializationException {
                    mBuilder.setHyperlinkScript(child);
                }
            }
        );
        registerChildElementProcessor(
            new ChildElementProcessor<Script>("Alt", Script.class) {
                @Override
                public void processDeserializedChild(final Script child) throws SerializationException {
                    mBuilder.setAltScript(child);
                }
            }
        );
        // "Style" is read as SpanStyle here and kept through setStyle.
        registerChildElementProcessor(
            new ChildElementProcessor<SpanStyle>("Style", SpanStyle.class) {
                @Override
                public void processDeserializedChild(final SpanStyle child) throws SerializationException {
                    mBuilder.setStyle(child);
                }
            }
        );
        // From here on, each processor gives only the name and class, with no
        // processDeserializedChild override. These inline children are left to the inherited
        // ChildElementProcessor handling.
        registerChildElementProcessor(
            new ChildElementProcessor<Data>("Data", Data.class)
        );
        registerChildElementProcessor(
            new ChildElementProcessor<InlineField>("InlineField", InlineField.class)
        );
        registerChildElementProcessor(
            new ChildElementProcessor<InlineImage>("InlineImage", InlineImage.class)
        );
        registerChildElementProcessor(
            new ChildElementProcessor<InlinePushButton>("InlinePushButton", InlinePushButton.class)
        );
        registerChildElementProcessor(
            new ChildElementProcessor<InlineRadioButton>("InlineRadioButton", InlineRadioButton.class)
        );
        registerChildElementProcessor(
            new ChildElementProcessor<InlineSignature>("InlineSignature", InlineSignature.class)
        );
        registerChildElementProcessor(
            new ChildElementProcessor<Marker>("Marker", Marker.class)
        );
        registerChildElementProcessor(
            new ChildElementProcessor<MarkerNumberingRef>("MarkerNumberingRef", MarkerNumberingRef.class)
        );
        registerChildElementProcessor(
            new ChildElementProcessor<MarkerPageRef>("MarkerPageRef", MarkerPageRef.class)
        );
        registerChildElementProcessor(
            new ChildElementProcessor<MarkerRef>("MarkerRef", MarkerRef.class)
        );
        registerChildElementProcessor(
            new ChildElementProcessor<NoteRef>("NoteRef", NoteRef.class)
        );
        registerChildElementProcessor(
            new ChildElementProcessor<PageCount>("PageCount", PageCount.class)
        );
        registerChildElementProcessor(
            new ChildElementProcessor<PageNumber>("PageNumber", PageNumber.class)
        );
        registerChildElementProcessor(
            new ChildElementProcessor<Text>("Text", Text.class)
        );
    }

    @Override
    protected Span.Builder createBuilder(final Object parent) {
        // Throws ClassCastException for a parent that is not a ParElement; checkParentObject
        // applies the same test and is false for null.
        return Span.builder((ParElement) parent);
    }

    /*---------------------------------------------------------------------------------------------------------------------------
     * Validation
     *-------------------------------------------------------------------------------------------------------------------------*/

    protected Class<?> getParentObjectClass() {
        // Reports ParElement as the required parent type, matching checkParentObject and the cast
        // in createBuilder.
        return ParElement.class;
    }

    protected boolean checkParentObject(final Object parent) {
        return parent instanceof ParElement;
    }

}
