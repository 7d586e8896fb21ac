/*
 * Holds the evaluated result of one target: medium, instance ID, parameter and replacement lists,
 * visibility, copies and paging, all fixed at construction, plus a back reference to the Target
 * that is set afterwards. Target.instantiate creates it and sets that reference; for an invisible
 * target the lists are empty and the ID and copies are null.
 */
package de.dorrevia.mtext.tonic.dom.oms;

import java.util.List;

public class TargetInstance {

    private final String mMedium;
    private final String mInstanceId;
    private final List<TargetParam> mParameters;
    private final List<Replace> mReplacements;
    private final boolean mVisible;
    private Target mTarget;

    /**
     * Null when no copies script was set, the target was invisible, or the evaluated value was not
     * a non-negative integer.
     */
    private Integer mCopies;
    private OutputPaging mOutputPaging;

    public TargetInstance(String medium, String instanceId, List<TargetParam> parameters,
                          List<Replace> replacements, boolean visible, Integer copies, OutputPaging outputPaging) {
        mMedium = medium;
        mInstanceId = instanceId;
        mParameters = parameters;
        mReplacements = replacements;
        mVisible = visible;

        mCopies = copies;
        mOutputPaging = outputPaging;
    }

    public String getInstanceId() {
        return mInstanceId;
    }

    public String getMedium() {
        return mMedium;
    }

    public List<TargetParam> getParameters() {
        return mParameters;
    }

    public List<Replace> getReplacements() {
        return mReplacements;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public Integer getCopies() {
        return mCopies;
    }

    public Target getTarget() {
        return mTarget;
    }

    public void setTarget(Target target) {
        mTarget = target;
    }

    public OutputPaging getOutputPaging() {
        return mOutputPaging;
    }
}
