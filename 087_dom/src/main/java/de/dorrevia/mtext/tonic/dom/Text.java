/*
 * Holds a mutable plain string for a span and reports its length and resolved text straight from
 * that string, regardless of part instance or language. Edits go through replace, copies go
 * through a builder, and undeletion uses a snapshot of the string taken when the undelete object
 * is created.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

/**
 * A plain text item inside a span.
 */
public class Text
        extends AbstractSpanItem
        implements Undeletable<Text> {

    private String mText;

    protected Text() {
        this("");
    }

    protected Text(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    /**
     * Returns the tail from offset on; an offset above the length makes substring throw.
     */
    public String getText(int offset) {
        return mText.substring(offset);
    }

    /**
     * Removes the characters at position, then inserts at that same position. Example: on Hello,
     * replace(1, 3, ipp) deletes ell to give Ho, then inserts to give Hippo. A remove of zero or
     * less skips the deletion, and a null insert skips the insertion.
     */
    public void replace(int position, int remove, String insert) {
        StringBuilder result = new StringBuilder(mText);
        if (remove > 0) {
            result.delete(position, position + remove);
        }
        if (insert != null) {
            result.insert(position, insert);
        }
        mText = result.toString();
    }

    @Override
    public int length(AbstractPartInstance instance, Language language) {
        return mText.length();
    }

    @Override
    public String resolveText(AbstractPartInstance instance, Language language) {
        return mText;
    }

    /**
     * Captures the current string, so later edits to this Text do not change what the undelete
     * restores.
     */
    @Override
    public Undelete<Text> createUndelete() {
        return new UndeleteImpl(mText);
    }

    static class UndeleteImpl
            implements Undelete<Text> {
        private final String mText;

        public UndeleteImpl(String text) {
            mText = text;
        }

        /**
         * The dom argument is unused; the new Text always holds the captured string.
         */
        @Override
        public Text create(Element dom) {
            return new Text(mText);
        }
    }

    @Override
    public String toString() {
        return "Text(" + mText + ")";
    }

    public static Builder builder(SpanItemParent parent) {
        return new Builder(parent);
    }

    @Override
    public Builder getBulder(SpanItemParent parent) {
        return builder(parent);
    }

    /**
     * A builder for creating receiver instances. Default is an empty text.
     */
    public static class Builder
            extends Span.SpanItemBuilder<Text, Builder> {

        protected Builder(SpanItemParent parent) {
            super(parent);
        }

        /**
         * Writes the field directly, so a null value is stored as it is.
         */
        public Builder setText(String value) {
            getBuiltInstance().mText = value;
            return this;
        }

        @Override
        protected Text createInstance() {
            return new Text();
        }

        @Override
        public Builder copyFrom(Text instanceToCopy) {
            super.copyFrom(instanceToCopy);
            setText(instanceToCopy.mText);
            return this;
        }
    }

    /**
     * Builds the copy under the given span through copyFrom, so the clone gets the same string.
     */
    @Override
    public SpanItem cloneSpanItem(Span parent) {
        return builder(parent).copyFrom(this).build();
    }
}
