/*
 * Ordered list of output targets, built through the nested Builder. The builder also looks up
 * targets already added, by medium alone or by medium, instance id, copies and replacements,
 * returning null when none matches.
 */
package de.dorrevia.mtext.tonic.view.proptypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class Targets {
    private List<Target> mTargets;

    private void addTarget(Target target) {
        if (mTargets == null) {
            mTargets= new ArrayList<>();
        }
        mTargets.add(target);
    }

    public List<Target> getTargets() {
        // With nothing added, returns the immutable Collections.emptyList, so callers can't add
        // through it.
        return mTargets == null ? Collections.emptyList() : mTargets;
    }

    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<Targets> {
        public Builder addTarget(Target target) {
            getBuiltInstance().addTarget(target);
            return this;
        }

        public Target getTarget(String medium) {
            // Returns the first target whose medium equals the argument; medium must be non-null
            // since equals is called on it.
            List<Target> targets = getBuiltInstance().mTargets;
            if (targets != null) {
                for (Target target : targets) {
                    if (medium.equals(target.getMedium())) {
                        return target;
                    }
                }
            }
            return null;
        }

        /**
         * Medium and id must be non-null. Copies are compared null-safely, replacements by their
         * values, null as none.
         */
        public Target getTarget(String medium, String id, Integer copies,
                List<de.dorrevia.mtext.tonic.dom.oms.Replace> replacements) {
            // Converts the DOM replacements into view Replace values so List.equals can compare
            // them, in order, with each target's replacements; null input yields an empty list,
            // which matches targets without replacements.
            List<Replace> replaces = new ArrayList<>();
            if (replacements != null) {
                for (de.dorrevia.mtext.tonic.dom.oms.Replace replace : replacements) {
                    replaces.add(new Replace(replace.getFrom(), replace.getTo(), replace.getType(), replace.getScope(), replace.isReplaceToParameter()));
                }
            }
            if (getBuiltInstance().mTargets != null) {
                for (Target target : getBuiltInstance().mTargets) {
                    if (medium.equals(target.getMedium()) &&
                        id.equals(target.getInstanceId()) &&
                        Objects.equals(copies, target.getCopies()) &&
                        replaces.equals(target.getReplacements())) {
                        return target;
                    }
                }
            }
            return null;
        }

        protected Targets createInstance() {
            return new Targets();
        }
    }

    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("(");
        if (mTargets != null) {
            // Joins the targets with commas inside parentheses, e.g. (a:1,b:2); no targets gives
            // ().
            for (int i=0; i < mTargets.size(); i++) {
                Target t = mTargets.get(i);
                if (i > 0) {
                    result.append(",");
                }
                result.append(t.toString());
            }
        }
        result.append(")");
        return result.toString();
    }
}
