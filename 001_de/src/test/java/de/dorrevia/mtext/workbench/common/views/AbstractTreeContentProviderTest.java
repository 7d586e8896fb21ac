package de.dorrevia.mtext.workbench.common.views;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.swt.XvfbDisplay;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * Elements inserted into and removed from the model show up in the tree once the posted viewer
 * updates have run. The tree is made with SWT on the Xvfb display that the surefire configuration
 * names; skipped where Xvfb is missing.
 */
class AbstractTreeContentProviderTest {

    @Test
    void removingTheLastTopLevelElementEmptiesTheTree() throws Exception {
        XvfbDisplay.start();
        Display display = new Display();
        try {
            TreeViewer viewer = new TreeViewer(new Shell(display), SWT.NONE);
            Object input = "input";
            AbstractTreeContentProvider provider = new AbstractTreeContentProvider(viewer) {
                @Override
                protected Object resolveParent(Object child) {
                    return child == input ? null : input;
                }
            };
            viewer.setContentProvider(provider);
            viewer.setLabelProvider(new LabelProvider());
            viewer.setInput(input);

            provider.insert("a");
            while (display.readAndDispatch()) {
            }
            assertEquals(1, viewer.getTree().getItemCount());
            provider.remove("a");
            while (display.readAndDispatch()) {
            }

            assertEquals(0, viewer.getTree().getItemCount());
        } finally {
            display.dispose();
        }
    }
}
