/*
 * Checks that adding a child to a BasicModel root calls structureChanged on the root listeners,
 * with the root as the changed model. Node is a minimal model whose one property, CHILDREN, is
 * also the property that every child is held under.
 */
package de.dorrevia.mtext.tonic.workbench.core.property;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class BasicModelTest {

    private static final Property<List> CHILDREN = new Property<>("children", List.class);

    private static class Node extends BasicModel {
        Node() {
            // getChildProperty returns CHILDREN for any child, so it matches the property that add
            // is called with.
            super(new AbstractProperties() {
                public Property[] getPropertyNames() { return new Property[] { CHILDREN }; }
                public Property getChildProperty(BasicModel child) { return CHILDREN; }
                public Property[] getChildrenPropertyNames() { return new Property[] { CHILDREN }; }
            });
        }
    }

    /** A child added to the root is a change in the model, so the root listeners hear of it. */
    @Test
    void notifiesRootListenersOfAChildAddedToTheRoot() {
        Node root = new Node();
        List<BasicModel> changed = new ArrayList<>();
        root.addRootListener(new ModelListener() {
            public void structureChanged(BasicModel model) { changed.add(model); }
            public void propertiesChanged(BasicModel model, boolean visual) { }
        });

        root.add(CHILDREN, new Node());

        // Exactly one structureChanged call, for the root itself, not for the added node.
        assertEquals(List.of(root), changed);
    }
}
