package de.dorrevia.mtext.workbench.common.swt.custom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.tonic.swt.XvfbDisplay;
import de.dorrevia.mtext.workbench.common.swt.custom.CompositeTree.Item;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * Moving, collapsing and expanding the items of a composite tree keeps the child list in the
 * visual order and shows or hides exactly the items under a collapsed item, also before the shell
 * is open and for children created or removed while their parent is collapsed. The controls are
 * made with SWT on the Xvfb display that the surefire configuration names; skipped where Xvfb is
 * missing.
 */
class CompositeTreeTest {

    @Test
    void movingAnItemToTheLastIndexKeepsTheOthersInOrder() throws Exception {
        XvfbDisplay.start();
        Display display = new Display();
        try {
            CompositeTree tree = new CompositeTree(new Shell(display), SWT.NONE);
            Item a = tree.createItem(null, SWT.NONE);
            Item b = tree.createItem(null, SWT.NONE);
            Item c = tree.createItem(null, SWT.NONE);

            a.moveToParentIndex(2);

            assertArrayEquals(new Item[] { b, c, a }, tree.getItems());
        } finally {
            display.dispose();
        }
    }

    @Test
    void collapseHidesChildrenBeforeTheShellIsOpenAndExpandShowsTheRemainingOnes() throws Exception {
        XvfbDisplay.start();
        Display display = new Display();
        try {
            CompositeTree tree = new CompositeTree(new Shell(display), SWT.NONE);
            Item parent = tree.createItem(null, SWT.NONE);
            Item removed = tree.createItem(parent, SWT.NONE);

            tree.collapse(parent);
            assertFalse(removed.getComposite().getVisible());
            Item created = tree.createItem(parent, SWT.NONE);
            assertFalse(created.getComposite().getVisible());
            tree.removeItem(removed);
            tree.expand(parent);

            assertTrue(created.getComposite().getVisible());
        } finally {
            display.dispose();
        }
    }
}
