/*
 * Describes one output target: medium, instance id, parameters, replacements, copies and output
 * paging. Fields are set only through the nested Builder, which writes into the instance returned
 * by getBuiltInstance. Parameter and replacement lists are created on first use, and an internal
 * copy counter is kept apart from the requested copies.
 */
package de.dorrevia.mtext.tonic.view.proptypes;

import de.dorrevia.mtext.tonic.dom.oms.OutputPaging;

import java.util.ArrayList;
import java.util.List;

public class Target {
    private String mMedium;
    private String mInstanceId;
    private List<Param> mParameters;
    private List<Replace> mReplacements;
    private Integer mCopies;
    private Integer mInternalCopies;
    private OutputPaging mOutputPaging;

    public String getMedium() {
        return mMedium;
    }

    public String getInstanceId() {
        return mInstanceId;
    }

    public List<Param> getParameters() {
        // Creates the list if absent, so callers always get a list, never null.
        ensureParameters();
        return mParameters;
    }

    private void addParam(Param param) {
        ensureParameters();
        mParameters.add(param);
    }

    private void ensureParameters() {
        if (mParameters == null) {
            mParameters = new ArrayList<>();
        }
    }

    public boolean hasParam(String name) {
        // Checks without creating the list, so a target without parameters keeps a null list.
        if (mParameters == null) {
            return false;
        } else {
            for (Param param : mParameters) {
                if (param.getName().equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }

    public List<Replace> getReplacements() {
        // Never null, so Targets.Builder.getTarget can compare a converted replacement list
        // against an empty list for targets without any.
        ensureReplacements();
        return mReplacements;
    }

    public Integer getCopies() {
        return mCopies;
    }

    private void addReplace(Replace replace) {
        ensureReplacements();
        mReplacements.add(replace);
    }

    private void ensureReplacements() {
        if (mReplacements == null) {
            mReplacements = new ArrayList<>();
        }
    }

    public void incInternalCopies() {
        // Starts at 1 on the first call; a null count means it was never incremented.
        if (mInternalCopies == null) {
            mInternalCopies = 1;
        } else {
            mInternalCopies = mInternalCopies + 1;
        }
    }

    public Integer getInternelCopies() {
        return mInternalCopies;
    }

    public OutputPaging getOutputPaging() {
        return mOutputPaging;
    }

    /**
     * Builder whose setters write straight into the instance from getBuiltInstance and return
     * themselves for chaining; createInstance supplies a fresh Target.
     */
    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<Target> {
        public Builder setMedium(String medium) {
            getBuiltInstance().mMedium = medium;
            return this;
        }

        public Builder setInstanceId(String instanceId) {
            getBuiltInstance().mInstanceId = instanceId;
            return this;
        }

        public Builder addParameter(Param param) {
            getBuiltInstance().addParam(param);
            return this;
        }

        public Builder addReplace(Replace replace) {
            getBuiltInstance().addReplace(replace);
            return this;
        }

        public Builder setCopies(Integer copies) {
            getBuiltInstance().mCopies = copies;
            return this;
        }

        public Builder setOutputPaging(OutputPaging outputPaging) {
            getBuiltInstance().mOutputPaging = outputPaging;
            return this;
        }

        protected Target createInstance() {
            return new Target();
        }
    }

    public String toString() {
        StringBuilder result = new StringBuilder();
        // Gives medium:instanceId, with null parts printed as null.
        result.append(mMedium);
        result.append(":");
        result.append(mInstanceId);
        return result.toString();
    }
}
