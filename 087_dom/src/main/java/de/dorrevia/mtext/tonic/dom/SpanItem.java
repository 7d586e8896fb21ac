package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

/**
 * Base interface for text and graphical form parts in a {@link Span}.
 */
public interface SpanItem {
    /**
     * Compute the UI length of the SpanItem, so that this information can be added to the total UI length of the span.
     *
     * @param currentInstance The value is stored as a computed property in the instance
     * @param language Expected result language
     * @return Length of the SpanItem in number of characters
     */
    int length(AbstractPartInstance currentInstance, Language language);

    /**
     * Retrieve the instance text. This method has to be possible without traversing of the DOC tree.
     *
     * @param currentInstance Used for instance data, otherwise null
     * @param language Expected result language
     * @return Instance text for script expressions
     */
    String resolveText(AbstractPartInstance currentInstance, Language language);


    /**
     * Get the span item id. This is useful to replace specific span items in a span.
     *
     * @return SpanItemId of the SpanItem
     */
    int getSpanItemId();


    /**
     * Reparent the span item and the belonging markers to the new parent.
     * @param parent new parent
     */
    void reparentSpanItem(SpanItemParent parent);

    /**
     * Determine whether the SpanItem holds text.
     * @return true if the SpanItem represents text
     */
    boolean isTextItem();


    /**
     * Create a copy of the span item.
     * @param newSpan new span where the clone belongs to
     * @return copy of the span item
     */
    SpanItem cloneSpanItem(Span newSpan);


    /**
     * Generate a readable element ID for script expression tracing.
     * The prefix is the simple class name of the span item followed by its SpanItemId and an "@".
     *
     * @param span Reference span
     * @param spanItem Reference span item
     * @return Readable element id
     */
    static String generateScriptID(Span span, SpanItem spanItem) {
        String name = spanItem.getClass().getName();
        StringBuilder prefix = new StringBuilder();
        // Only the simple name after the last '.' is used, followed by the id and '@'. For a class
        // a.b.Foo with id 7 the prefix is "Foo7@". With no package, lastIndexOf returns -1, so the
        // whole name is used. A nested class keeps its '$'.
        prefix.append(name, name.lastIndexOf('.') + 1, name.length())
                .append(spanItem.getSpanItemId())
                .append("@");
        return AbstractElement.generateScriptID(span, prefix.toString(), null);
    }

    //---------<Visitor Method>---------


    DOMVisitorResult accept(DOMVisitor visitor, Map userData) throws DOMVisitorException;

    /**
     * startVisit and endVisit form a pair around the visit of an item. endVisit receives the
     * result produced so far rather than the user data.
     */
    DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException;

    DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException;

}
