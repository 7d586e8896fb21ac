/*
 * Indexes the non-text pieces of a paragraph into queues keyed by their type's simple name and
 * identifier. Those pieces are identified spans and paragraph parts (copied without children),
 * part references, markers, data fields, refs, page numbers, form fields, images and signatures. A
 * DOM visitor fills the map in document order: fromPar indexes a paragraph, and copyAndAdd layers
 * a translation's items over an existing index. findItem then hands items out by key, consuming
 * each queue front to back but keeping its last item available, so the queues are mutable state
 * shared across lookups.
 */
package de.dorrevia.mtext.tonic.multilingual;

import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.InlinePushButton;
import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.InlineSignature;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.ParChild;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.marker.MarkerNumberingRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerPageRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.dom.marker.PageCount;
import de.dorrevia.mtext.tonic.dom.marker.PageNumber;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Collection of named resources irrespective of source.
 */
public class ParagraphResources {

    /**
     * Key is "SimpleName:identifier", e.g. "Data:x"; each queue holds matching items in the order
     * they were met. The map itself is read-only after construction, but findItem drains its
     * queues.
     */
    private final Map<String, Queue<Object>> mItems;

    /**
     * Read SpanItems out of the Par-document.
     *
     * @param par paragraph
     * @return Retrieved items from paragraph
     */
    static ParagraphResources fromPar(Par par) throws DOMVisitorException {
        Map<String, Queue<Object>> spanItems = new LinkedHashMap<>();

        for (ParChild child : par.getChildren()) {
            collectResources(child, spanItems);
        }

        return new ParagraphResources(spanItems);
    }

    /**
     * Builds a new index from the translation and falls back to the given index for every key the
     * translation lacks.
     */
    static ParagraphResources copyAndAdd(ParagraphResources resources, Translation translation) throws DOMVisitorException {
        Map<String, Queue<Object>> spanItems = new LinkedHashMap<>();

        // Translation items are collected first, so for a key present in both only the
        // translation's items survive: translation Data:y=[d2] plus existing Data:x=[d1] gives
        // both keys, while an existing Data:y is dropped. Existing queues are copied into new
        // lists so that lookups on the result leave the source unchanged.
        collectResources(translation, spanItems);

        // gather of additional and existing resources
        resources.mItems.forEach((key, items) -> spanItems.computeIfAbsent(key, k -> new LinkedList<>(items)));

        return new ParagraphResources(spanItems);
    }

    /**
     * Walks the element with a visitor and appends every collected item to spanItems in place,
     * creating queues on demand.
     */
    static void collectResources(Element<?, ?> element, Map<String, Queue<Object>> spanItems) throws DOMVisitorException {

        DOMVisitorAdapter domVisitor = new DOMVisitorAdapter(false, new PartInstancePath()) {

            @Override
            public DOMVisitorResult visitParPartStart(ParPart parPart, Map userData) {
                String identifier = TonicParPartUtils.resolveIdentifier(parPart);
                if (identifier != null) {
                    // The stored copy has no children, so it keeps only the part's own settings;
                    // returning CONTINUE still lets the visitor collect the spans inside the part.
                    var copy = ParPart.builder(null).copyFrom(parPart).setChildren(Collections.emptyList()).build();
                    add(ParPart.class, identifier, copy);
                }
                return DOMVisitorResult.CONTINUE;
            }

            @Override
            public DOMVisitorResult visitParPartRefStart(ParPartRef partRef, Map userData) {
                var copy = ParPartRef.builder(null).copyFrom(partRef).build();

                // All part references share the single key "ParPartRef:" and are handed out in
                // document order; their children are not visited.
                add(ParPartRef.class, "", copy);
                return DOMVisitorResult.SKIP_CHILDREN;
            }

            @Override
            public DOMVisitorResult visitSpanStart(Span span, Map userData) {
                String identifier = TonicSpanUtils.resolveSpanIdentifier(span);

                if (identifier != null) {
                    // The copy without items keeps only the span's own properties; its contents
                    // are indexed separately by walk.
                    var copyWithoutChildren = Span.builder(null).copyFrom(span)
                            .setItems(new DefaultItemList<>(Collections.emptyList()))
                            .build();

                    add(Span.class, identifier, copyWithoutChildren);
                }
                // Items are walked here and the visitor skips the children, so each item is
                // collected once; this also runs for spans that have no identifier.
                walk(span);
                return DOMVisitorResult.SKIP_CHILDREN;
            }

            private void walk(SpanItemParent node) {

                // Recursively indexes span items. Text is dropped, and nested item parents are
                // descended into, with markers also stored whole together with their content. Each
                // listed leaf type is keyed by its name, expression, id, field id, group id or
                // URI; unlisted types are ignored.
                for (SpanItem item : node.getItems()) {
                    if (item instanceof Text) {
                        // don't add text nodes
                        continue;
                    }

                    if (item instanceof SpanItemParent) {
                        if (item instanceof Marker) {
                            add(Marker.class, ((Marker) item).getName(), item);
                        }
                        // walk over span children (marker and text)
                        walk((SpanItemParent) item);
                        continue;
                    }

                    if (item instanceof Data) {
                        add(Data.class, ((Data) item).getExpression(), item);
                    } else if (item instanceof MarkerRef) {
                        add(MarkerRef.class, ((MarkerRef) item).getName(), item);
                    } else if (item instanceof MarkerNumberingRef) {
                        add(MarkerNumberingRef.class, ((MarkerNumberingRef) item).getName(), item);
                    } else if (item instanceof MarkerPageRef) {
                        add(MarkerPageRef.class, ((MarkerPageRef) item).getName(), item);
                    } else if (item instanceof NoteRef) {
                        add(NoteRef.class, ((NoteRef) item).getId(), item);
                    } else if (item instanceof PageCount) {
                        // PageCount and PageNumber carry no name, so every occurrence lands in one
                        // queue keyed with an empty identifier.
                        add(PageCount.class, "", item);
                    } else if (item instanceof PageNumber) {
                        add(PageNumber.class, "", item);
                    } else if (item instanceof InlinePushButton) {
                        add(InlinePushButton.class, ((InlinePushButton) item).getFieldId(), item);
                    } else if (item instanceof InlineRadioButton) {
                        add(InlineRadioButton.class, ((InlineRadioButton) item).getGroupId(), item);
                    } else if (item instanceof InlineField) {
                        add(InlineField.class, ((InlineField) item).getFieldId(), item);
                    } else if (item instanceof InlineImage) {
                        add(InlineImage.class, ((InlineImage) item).getUri(), item);
                    } else if (item instanceof InlineSignature) {
                        add(InlineSignature.class, ((InlineSignature) item).getFieldId(), item);
                    }

                }
            }

            // A second item with the same key is queued behind the first, e.g. two Data:x fields
            // form the queue [first, second].
            private void add(Class<?> cls, String name, Object item) {
                String key = key(cls, name);
                // compute: check and set a value for a specific key
                Queue<Object> queue = spanItems.computeIfAbsent(key, k -> new LinkedList<>());
                queue.add(item);
            }
        };

        element.accept(domVisitor, null);
    }

    private ParagraphResources(Map<String, Queue<Object>> items) {
        mItems = Collections.unmodifiableMap(items);
    }

    private static String key(Class<?> cls, String identifier) {
        return cls.getSimpleName() + ":" + identifier;
    }

    /**
     * Removes and returns the next item for the key. A missing or empty queue throws
     * OperationFailedException, and so does an item not of type cls, which is still consumed.
     */
    public <T> T findItem(Class<T> cls, String identifier) throws OperationFailedException {
        String key = key(cls, identifier);
        Queue<Object> queue = mItems.get(key);
        if (queue == null || queue.isEmpty()) {
            throw new OperationFailedException("Node not found: " + key);
        }
        Object item = queue.poll();
        if (!cls.isInstance(item)) {
            throw new OperationFailedException("Node not found: " + key);
        }
        // The last item stays available for later lookups: with queue [a, b], successive calls
        // return a, then b, then b again.
        if (queue.isEmpty()) {
            // put it back
            queue.add(item);
        }
        return cls.cast(item);
    }

}
