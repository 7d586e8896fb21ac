/*
 * Models simple markup as a tree whose nodes write themselves back out through apply on a
 * SimpleMarkupWriter. Block holds an ordered child list and applies the children in order. Part,
 * Span, Marker and Field extend Block and wrap that child output with writer calls before and
 * after it. Text, Ref and Data are leaves that make a single writer call. Each toString builds an
 * XML-like debug form that joins the child strings in the same order, and trees are built by
 * adding to the list that getChildren returns.
 */
package de.dorrevia.mtext.tonic.multilingual;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Node containing the recursive tree structure of the simple markup.
 */
public interface SimpleMarkupNode {

    /**
     * Applies this node to the given writer.
     *
     * @param writer writer used for printing the node
     */
    void apply(SimpleMarkupWriter writer);

    /**
     * Plain container with no tag of its own: applying it writes only the children's output in
     * list order, so an empty block writes nothing.
     */
    public static class Block implements SimpleMarkupNode {
        private final List<SimpleMarkupNode> mChildren = new ArrayList<>();

        /**
         * Returns the internal list itself, so children added through it appear in later apply and
         * toString calls.
         */
        public List<SimpleMarkupNode> getChildren() {
            return mChildren;
        }

        @Override
        public void apply(SimpleMarkupWriter writer) {
            for (SimpleMarkupNode child : mChildren) {
                child.apply(writer);
            }
        }
    }

    /**
     * Block representing a part.
     */
    public static class Part extends Block {
        private final String mIdentifier;

        public Part(String identifier) {
            mIdentifier = identifier;
        }

        public String getIdentifier() {
            return mIdentifier;
        }

        @Override
        public void apply(SimpleMarkupWriter writer) {
            // Start and end are separate writer calls, so the closing tag differs from the opening
            // one: identifier "intro" with a text child "Hi" writes "{@intro}Hi{@@intro}".
            writer.appendPartStart(mIdentifier);
            super.apply(writer);
            writer.appendPartEnd(mIdentifier);
        }

        @Override
        public String toString() {
            String content = getChildren().stream().map(Objects::toString).collect(Collectors.joining());
            return "<part key='" + mIdentifier + "'>" + content + "</part>";
        }
    }

    /**
     * Block representing a span.
     */
    public static class Span extends Block {

        private final String mIdentifier;

        public Span(String identifier) {
            mIdentifier = identifier;
        }

        public String getIdentifier() {
            return mIdentifier;
        }

        @Override
        public void apply(SimpleMarkupWriter writer) {
            // The same writer call opens and closes a span, so both tags are identical: identifier
            // "bold" with text "x" writes "{bold}x{bold}", and a reader has to pair them by order.
            writer.appendSpan(mIdentifier);
            super.apply(writer);
            writer.appendSpan(mIdentifier);
        }

        @Override
        public String toString() {
            String content = getChildren().stream().map(Objects::toString).collect(Collectors.joining());
            return "<span key='" + mIdentifier + "'>" + content + "</span>";
        }
    }

    /**
     * A leaf node containing a text.
     */
    public static class Text implements SimpleMarkupNode {
        private final String mText;

        public Text(String text) {
            mText = text;
        }

        public String getText() {
            return mText;
        }

        @Override
        public void apply(SimpleMarkupWriter writer) {
            writer.appendText(mText);
        }

        @Override
        public String toString() {
            // The text appears here without escaping; brackets are escaped only by the writer.
            return "<text>" + mText + "</text>";
        }
    }

    /**
     * A leaf node representing a reference.
     */
    public static class Ref implements SimpleMarkupNode {
        // types of references
        public static final String MARKER_REF = "marker";
        public static final String NOTE_REF = "note";
        public static final String NUMBERING_REF = "numbering";
        public static final String PAGE_REF = "page";
        public static final String PAR_PART_REF = "part";

        // reserved anchor_names:
        public static final String PAGE_NUMBER = "PAGE_NUMBER";
        public static final String PAGE_COUNT = "PAGE_COUNT";

        /**
         * Type and name are passed to the writer unchanged; the name may be empty or null.
         */
        private final String mType;
        private final String mName;

        public Ref(String type, String name) {
            mType = type;
            mName = name;
        }

        public String getType() {
            return mType;
        }

        public String getName() {
            return mName;
        }

        @Override
        public void apply(SimpleMarkupWriter writer) {
            // The writer leaves out ":name" when the name is null or empty, so Ref("page", "")
            // writes "{#page}" and Ref("note", "n1") writes "{#note:n1}".
            writer.appendRef(mType, mName);
        }

        @Override
        public String toString() {
            String n = mType;
            // Follows the same rule as the writer: the type alone, with ":name" added only for a
            // non-empty name.
            if (mName != null && !mName.isEmpty()) n += ':' + mName;
            return "<ref name='" + n + "'/>";
        }
    }

    /**
     * A leaf node representing a data instruction.
     */
    public static class Data implements SimpleMarkupNode {

        private final String mExpression;

        public Data(String expression) {
            mExpression = expression;
        }

        public String getExpression() {
            return mExpression;
        }

        @Override
        public void apply(SimpleMarkupWriter writer) {
            // Data is written as "{expression}" with no prefix character; the reader reports
            // bracket content as data only when it is empty or starts with '$'.
            writer.appendData(mExpression);
        }

        @Override
        public String toString() {
            return "<data>" + mExpression + "</data>";
        }
    }

    /**
     * A block node representing marker.
     */
    public static class Marker extends Block {
        private final String mName;

        public Marker(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

        public void apply(SimpleMarkupWriter writer) {
            // Like Span, the same "{&name}" tag goes before and after the children, e.g.
            // "{&hl}text{&hl}".
            writer.appendMarker(mName);
            super.apply(writer);
            writer.appendMarker(mName);
        }

        @Override
        public String toString() {
            String content = getChildren().stream().map(Objects::toString).collect(Collectors.joining());
            return "<marker name='" + mName + "'>" + content + "</marker>";
        }
    }

    /**
     * A block node representing a field.
     */
    public static class Field extends Block {
        // field styles to read
        public static final String T_BUTTON = "button";
        public static final String T_RADIO_BUTTON = "radio";
        public static final String T_INPUT = "field";
        public static final String T_IMAGE = "image";
        public static final String T_SIGNATURE = "signature";

        // which fields have a closing bracket
        public static final List<String> BLOCK_FIELDS = Arrays.asList(
                T_BUTTON);

        /**
         * mField holds the field style, which is compared against BLOCK_FIELDS; mName may be null.
         */
        private final String mField;
        private final String mName;

        public Field(String style, String name) {
            mField = style;
            mName = name;
        }

        public String getField() {
            return mField;
        }

        public String getName() {
            return mName;
        }

        public void apply(SimpleMarkupWriter writer) {
            writer.appendField(mField, mName);
            // Only styles listed in BLOCK_FIELDS, which here means just "button", get their
            // children and a closing tag: Field("button", "ok") with text "OK" writes
            // "{:button:ok}OK{:button:ok}". Any other style writes a single tag such as
            // "{:image:logo}" and leaves its children out, although toString still lists them.
            if (BLOCK_FIELDS.contains(mField)) {
                super.apply(writer);
                writer.appendField(mField, mName);
            }
        }

        @Override
        public String toString() {
            String content = getChildren().stream().map(Objects::toString).collect(Collectors.joining());
            return "<field name='" + mField + ":" + mName + "'>" + content + "</field>";
        }
    }
}
