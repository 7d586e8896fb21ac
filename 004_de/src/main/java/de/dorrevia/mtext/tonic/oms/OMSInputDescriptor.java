/*
 * Top-level container that gathers parameters, user data, targets and documents in four lists,
 * each filled in call order by the nested Builder and exposed directly by its getter.
 * getDocumentById looks up one of the collected documents by its id.
 */
package de.dorrevia.mtext.tonic.oms;

import de.dorrevia.mtext.tonic.serialize.indented.ToStringHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The OMS input descriptor.
 */
public class OMSInputDescriptor {

    private final List<Parameter> mParameters = new ArrayList<>();
    private final List<UserData> mUserData = new ArrayList<>();
    private final List<Target> mTargets = new ArrayList<>();
    private final List<Document> mDocuments = new ArrayList<>();

    public List<Parameter> getParameters() {
        return mParameters;
    }

    public List<UserData> getUserData() {
        return mUserData;
    }

    public List<Target> getTargets() {
        return mTargets;
    }

    public List<Document> getDocuments() {
        return mDocuments;
    }

    /**
     * Scans the documents in list order and returns the first one whose id equals the argument, so
     * with duplicate ids the earlier entry wins; it returns null when nothing matches or the list
     * is empty. The argument must not be null, since equals is called on it, while documents whose
     * own id is null are simply passed over. Example: with ids [a, b, a] and query a, the first
     * entry is returned.
     */
    public Document getDocumentById(String id) {
        for (Document document : mDocuments) {
            if (id.equals(document.getId())) {
                return document;
            }
        }
        return null;
    }

    /**
     * String conversion helper.
     */
    @Override
    public String toString() {
        return ToStringHelper.toString(this);
    }

    /**
     * Provide builder to build new {@link OMSInputDescriptor} instance.
     */
    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<OMSInputDescriptor> {

        public Builder addParameter(Parameter value) {
            getBuiltInstance().mParameters.add(value);
            return this;
        }

        public Builder addUserData(UserData value) {
            getBuiltInstance().mUserData.add(value);
            return this;
        }

        public Builder addTarget(Target value) {
            getBuiltInstance().mTargets.add(value);
            return this;
        }

        public Builder addDocument(Document value) {
            getBuiltInstance().mDocuments.add(value);
            return this;
        }

        @Override
        protected OMSInputDescriptor createInstance() {
            return new OMSInputDescriptor();
        }
    }

    /**
     * Create new {@link OMSInputDescriptor} builder instance.
     */
    public static Builder builder() {
        return new Builder();
    }
}
