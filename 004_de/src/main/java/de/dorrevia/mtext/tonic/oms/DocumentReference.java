/*
 * Refers to a document by id and carries its own parameters and an optional internal copy count;
 * instances are built through the nested Builder, which writes each value directly into the object
 * under construction.
 */
package de.dorrevia.mtext.tonic.oms;

import de.dorrevia.mtext.tonic.serialize.indented.ToStringHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A document reference object.
 */
public class DocumentReference {

    private String mId;
    private final List<Parameter> mParameters = new ArrayList<>();
    /**
     * Boxed Integer, so an unset value stays null instead of becoming 0;
     * DocumentReferenceSerializer writes it as the InternalCopies element.
     */
    private Integer mInternalCopies;

    public String getId() {
        return mId;
    }

    public List<Parameter> getParameters() {
        // Returns the list itself, not a copy; repeated addParameter calls keep both their order
        // and any duplicates.
        return mParameters;
    }

    /**
     * String conversion helper.
     */
    @Override
    public String toString() {
        return ToStringHelper.toString(this);
    }

    /**
     * Provide builder to build new {@link DocumentReference} instance.
     */
    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<DocumentReference> {

        public Builder setId(String id) {
            getBuiltInstance().mId = id;
            return this;
        }

        public Builder setInternalCopies(Integer value) {
            getBuiltInstance().mInternalCopies = value;
            return this;
        }

        public Builder addParameter(Parameter value) {
            getBuiltInstance().mParameters.add(value);
            return this;
        }

        @Override
        protected DocumentReference createInstance() {
            return new DocumentReference();
        }
    }

    /**
     * Create new {@link DocumentReference} builder instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    public Integer getInternalCopies() {
        return mInternalCopies;
    }
}
