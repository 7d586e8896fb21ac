package de.dorrevia.mtext.workbench.datamapping.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A parsed path keeps every step that follows a wildcard or a parent step.
 */
class PathModelNodeTest {

    @Test
    void aWildcardStepIsFollowedByTheNextStep() {
        assertEquals("/*/b", PathModelNode.valueOf("/*/b").getSimplePath());
    }

    @Test
    void aParentStepAfterTheFirstNodeLeavesTheNextStepAsRoot() {
        assertEquals("/c", PathModelNode.valueOf("/a/../c").getSimplePath());
    }
}
