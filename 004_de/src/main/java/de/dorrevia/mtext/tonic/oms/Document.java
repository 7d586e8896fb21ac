/*
 * Holds a document's id and its ordered list of pages, filled through the nested Builder, whose
 * setters write straight into the instance returned by getBuiltInstance; toString delegates to
 * ToStringHelper.
 */
package de.dorrevia.mtext.tonic.oms;

import de.dorrevia.mtext.tonic.serialize.indented.ToStringHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A document object.
 */
public class Document {

    public String mId;
    /**
     * getPages hands out this same list rather than a copy, so pages added through it or through
     * the builder change the document, and the order of addPage calls is the page order.
     */
    public final List<Page> mPages = new ArrayList<>();

    public String getId() {
        return mId;
    }

    public List<Page> getPages() {
        return mPages;
    }

    /**
     * String conversion helper.
     */
    @Override
    public String toString() {
        return ToStringHelper.toString(this);
    }

    /**
     * Provide builder to build new {@link Document} instance.
     */
    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<Document> {

        public Builder setId(String id) {
            getBuiltInstance().mId = id;
            return this;
        }

        public Builder addPage(Page value) {
            getBuiltInstance().mPages.add(value);
            return this;
        }

        @Override
        protected Document createInstance() {
            return new Document();
        }
    }

    /**
     * Create new {@link Document} builder instance.
     */
    public static Builder builder() {
        return new Builder();
    }
}
