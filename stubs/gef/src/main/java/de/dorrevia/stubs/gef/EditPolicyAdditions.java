package de.dorrevia.stubs.gef;

import org.eclipse.gef.EditPolicy;

/**
 * Added to GEF's EditPolicy: SNAP_FEEDBACK_ROLE, the role of the policy that shows the snap
 * feedback (a SnapFeedbackPolicy); the key the served examples install it under.
 */
public interface EditPolicyAdditions extends EditPolicy {

    String SNAP_FEEDBACK_ROLE = "Snap Feedback"; //$NON-NLS-1$
}
