/*
 * Checks which guide snaps AbstractXYLayoutPolicy.isGeometrySnap counts for an axis: a vertical
 * guide only when the flag is true, a horizontal guide only when it is false.
 */
package de.dorrevia.mtext.workbench.common.parts;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.eclipse.gef.SnapToGuides;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateRequest;
import org.junit.jupiter.api.Test;

class AbstractXYLayoutPolicyTest {

    /**
     * No create request is made in this test, so the one abstract method simply returns null.
     */
    private static final AbstractXYLayoutPolicy POLICY = new AbstractXYLayoutPolicy() {
        @Override
        protected Command getCreateCommand(CreateRequest request) {
            return null;
        }
    };

    @Test
    void aGuideSnapCountsForTheAxisItMoves() {
        // A vertical guide is a line at an x position, a horizontal guide one at a y position.
        Map<String, Integer> vertical = Map.of(SnapToGuides.KEY_VERTICAL_GUIDE, 100);
        Map<String, Integer> horizontal = Map.of(SnapToGuides.KEY_HORIZONTAL_GUIDE, 100);

        // A vertical guide fixes an x position, so it counts only with the flag true. The
        // horizontal guide below counts only with it false.
        assertTrue(POLICY.isGeometrySnap(vertical, true));
        assertFalse(POLICY.isGeometrySnap(vertical, false));
        assertTrue(POLICY.isGeometrySnap(horizontal, false));
        assertFalse(POLICY.isGeometrySnap(horizontal, true));
    }
}
