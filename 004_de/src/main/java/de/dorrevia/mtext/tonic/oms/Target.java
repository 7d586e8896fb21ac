/*
 * Describes one output target: a medium, an instance id, an optional copy count, and lists of
 * parameters, document references and replacements. The nested Builder writes each value into the
 * target under construction, with each add call appending to the matching list in call order, and
 * the getters return those same lists.
 */
package de.dorrevia.mtext.tonic.oms;

import de.dorrevia.mtext.tonic.serialize.indented.ToStringHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A target object.
 */
public class Target {

    public String mMedium;
    public String mInstanceId;
    /**
     * Boxed so that an unset copy count stays null rather than 0, which lets callers tell it apart
     * from an explicit value.
     */
    private Integer mCopies;

    private final List<Parameter> mParameters = new ArrayList<>();
    private final List<DocumentReference> mDocumentReferences = new ArrayList<>();
    /**
     * Filled only by addReplacement; it starts empty and is never null.
     */
    private final List<Replace> mReplacements = new ArrayList<>();

    public String getMedium() {
        return mMedium;
    }

    public String getInstanceId() {
        return mInstanceId;
    }

    public List<Parameter> getParameters() {
        return mParameters;
    }

    public List<DocumentReference> getDocumentReferences() {
        // Each reference names a document by id together with its own parameters and internal copy
        // count; the list is returned as is, so edits made through it change this target.
        return mDocumentReferences;
    }

    public List<Replace> getReplacements() {
        return mReplacements;
    }

    public Integer getCopies() {
        return mCopies;
    }

    /**
     * String conversion helper.
     */
    @Override
    public String toString() {
        return ToStringHelper.toString(this);
    }

    /**
     * Provide builder to build new {@link Target} instance.
     */
    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<Target> {

        public Builder setMedium(String value) {
            getBuiltInstance().mMedium = value;
            return this;
        }

        public Builder setInstanceId(String value) {
            getBuiltInstance().mInstanceId = value;
            return this;
        }

        public Builder setCopies(Integer value) {
            getBuiltInstance().mCopies = value;
            return this;
        }

        public Builder addParameter(Parameter value) {
            getBuiltInstance().mParameters.add(value);
            return this;
        }

        public Builder addDocumentReference(DocumentReference value) {
            getBuiltInstance().mDocumentReferences.add(value);
            return this;
        }

        public Builder addReplacement(Replace value) {
            getBuiltInstance().mReplacements.add(value);
            return this;
        }

        @Override
        protected Target createInstance() {
            return new Target();
        }
    }


    /**
     * Create new {@link Target} builder instance.
     */
    public static Builder builder() {
        return new Builder();
    }
}
